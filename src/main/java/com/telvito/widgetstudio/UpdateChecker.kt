/*
 * Checks for a newer build by downloading a JSON descriptor on a new background thread and
 * comparing its versionCode with the installed one. check drives the flow: fetch returns the body
 * or null, the JSON is validated, currentVersionCode reads the installed code, and the outcome is
 * wrapped in a Result for the callback. Calls share no state.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * فاحص التحديثات — يجلب ملف version.json لمعرفة أحدث إصدار وموقع ملف الـAPK
 * الجديد، ويقارنه بـ versionCode المثبّت حالياً.
 *
 * يُنفَّذ في الخلفية بثريد مستقل، وعند فشل الاتصال أو القراءة تكون النتيجة Failed.
 */
object UpdateChecker {

    const val VERSION_JSON_URL = "https://updates.example/widget/version.json"

    /**
     * Copied from the remote JSON. versionName and notes are trimmed and can be empty, because
     * optString defaults to an empty string.
     */
    data class UpdateInfo(
        val versionCode: Long,
        val versionName: String,
        val apkUrl: String,
        val notes: String,
    )

    /**
     * ثلاث نتائج ممكنة بدلاً من Null غامض:
     *  - Available: نسخة جديدة متاحة.
     *  - UpToDate: فحص ناجح والإصدار الحالي هو الأحدث.
     *  - Failed: تعذّر الاتصال/قراءة البيانات.
     */
    sealed class Result {
        data class Available(val info: UpdateInfo) : Result()
        object UpToDate : Result()
        object Failed : Result()
    }

    // PackageManager هو مصدر versionCode الفعلي المثبّت؛ عند أي خطأ يُعاد 0.
    fun currentVersionCode(context: Context): Long = try {
        @Suppress("DEPRECATION")
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28 (P). Older devices widen the int versionCode to Long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else pi.versionCode.toLong()
    } catch (e: Exception) { 0L }

    /** يفحص بالخلفية ويُعيد الناتج عبر onResult (يُستدعى من ثريد خلفي). */
    fun check(context: Context, onResult: (Result) -> Unit) {
        val appCtx = context.applicationContext
        Thread {
            val result: Result = try {
                val raw = fetch(VERSION_JSON_URL)
                if (raw == null) {
                    Result.Failed
                } else {
                    val j = JSONObject(raw)
                    val remoteCode = j.optLong("versionCode", 0L)
                    val apkUrl = j.optString("apkUrl", "").trim()
                    // Rejects a descriptor with a missing or non-positive versionCode, or a
                    // non-https apkUrl. For example, versionCode 0 or an http link gives Failed,
                    // not UpToDate.
                    if (remoteCode <= 0 || !apkUrl.startsWith("https://")) {
                        Result.Failed
                    } else {
                        val currentCode = currentVersionCode(appCtx)
                        // The comparison is strictly greater: remote 42 against installed 42 is
                        // UpToDate. If the installed code could not be read it is 0, so any valid
                        // remote code counts as Available.
                        if (remoteCode > currentCode) {
                            Result.Available(UpdateInfo(
                                versionCode = remoteCode,
                                versionName = j.optString("versionName", "").trim(),
                                apkUrl = apkUrl,
                                notes = j.optString("notes", "").trim()))
                        } else {
                            Result.UpToDate
                        }
                    }
                }
            } catch (e: Exception) { Result.Failed }
            // Runs once per check and gets Failed when parsing throws, for example on malformed
            // JSON.
            onResult(result)
        }.start()
    }

    private fun fetch(url: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
                setRequestProperty("Cache-Control", "no-cache")
                setRequestProperty("Accept", "application/json")
            }
            // Any status other than 200 gives null, which check reports as Failed.
            if (conn.responseCode != 200) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) { null } finally { conn?.disconnect() }
    }
}
