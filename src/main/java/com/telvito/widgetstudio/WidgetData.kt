/*
 * Fetches prayer times, weather and today's football fixtures from web services and stores the
 * results in one private SharedPreferences file. It also gives widget code readers of that file
 * that make no network calls. fetchIfStale is the refresh path: on a background thread it calls
 * fetchPrayer, fetchWeather and fetchMatches only when each stored timestamp is older than its
 * interval, then redraws every widget once. Readers such as nextPrayerInfo, weather, matches and
 * hijriText parse the stored strings and numbers back. The selected city, favourite teams and
 * Hijri offset live in the same file and change what the fetchers request and how the readers sort
 * and format.
 */
package com.telvito.widgetstudio

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.icu.util.IslamicCalendar
import android.os.BatteryManager
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * مصدر بيانات الودجت (مواقيت الصلاة — تاريخ هجري — طقس — مباريات).
 */
object WidgetData {

    /** مدن مصرية بإحداثياتها. */
    data class EgyptianCity(
        val key: String,      // مفتاح داخلي ثابت
        val nameAr: String,   // الاسم العربي للعرض
        val apiCity: String,  // الاسم بالإنجليزي لنداء الـ API
        val lat: Double,
        val lon: Double
    )

    /**
     * Order matters: index 0 is the fallback in selectedCity. key is what gets persisted, apiCity
     * goes into the prayer query and lat/lon go into the weather query.
     */
    val CITIES = listOf(
        EgyptianCity("cairo",     "القاهرة",       "Cairo",             30.0444, 31.2357),
        EgyptianCity("giza",      "الجيزة",        "Giza",              30.0131, 31.2089),
        EgyptianCity("alex",      "الإسكندرية",    "Alexandria",        31.2001, 29.9187),
        EgyptianCity("mansoura",  "المنصورة",      "Mansoura",          31.0409, 31.3785),
        EgyptianCity("tanta",     "طنطا",          "Tanta",             30.7865, 31.0004),
        EgyptianCity("zagazig",   "الزقازيق",      "Zagazig",           30.5877, 31.5020),
        EgyptianCity("asyut",     "أسيوط",         "Asyut",             27.1809, 31.1837),
        EgyptianCity("luxor",     "الأقصر",        "Luxor",             25.6872, 32.6396),
        EgyptianCity("aswan",     "أسوان",         "Aswan",             24.0889, 32.8998),
        EgyptianCity("portsaid",  "بورسعيد",       "Port Said",         31.2653, 32.3019),
        EgyptianCity("suez",      "السويس",        "Suez",              29.9668, 32.5498),
        EgyptianCity("sharm",     "شرم الشيخ",     "Sharm El Sheikh",   27.9158, 34.3299)
    )

    /**
     * Every reader and writer in this object goes through this one file, so a key name written by
     * a fetcher must match the name its reader uses exactly.
     */
    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)

    /** المدينة المختارة حالياً (افتراضي: القاهرة). */
    fun selectedCity(ctx: Context): EgyptianCity {
        // A stored key that matches no entry, for example one left over after a city was removed,
        // falls back to CITIES[0] instead of failing.
        val k = prefs(ctx).getString("selected_city", "cairo") ?: "cairo"
        return CITIES.firstOrNull { it.key == k } ?: CITIES[0]
    }

    /**
     * cityKey is not checked against CITIES, so an unknown key is stored as is and selectedCity
     * then falls back to the first city. The matches timestamp is not reset because the match
     * queries do not depend on the city.
     */
    fun setSelectedCity(ctx: Context, cityKey: String) {
        prefs(ctx).edit()
            .putString("selected_city", cityKey)
            // صفّر زمن آخر جلب عشان الجلب الجاي يجيب بيانات المدينة الجديدة فوراً
            .putLong("prayer_fetched_at", 0L)
            .putLong("weather_fetched_at", 0L)
            .apply()
    }

    /**
     * Returns the body only on HTTP 200. Any other status, an 8-second connect or read timeout, or
     * any exception gives null, and every caller treats null as a failed fetch.
     */
    private fun get(url: String): String? = try {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
        }
        if (c.responseCode != 200) null
        else c.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) { null }

    /** نداء بـ User-Agent متصفح وهيدرز HTML. */
    private fun getWithUA(url: String): String? = try {
        // Same contract as get (null on non-200 or error), but it sends browser-style headers
        // because the response is an HTML page that is scraped rather than a JSON API.
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 8000; requestMethod = "GET"
            setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; SM-A245F) AppleWebKit/537.36 " +
                        "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            setRequestProperty("Accept", "text/html,application/xhtml+xml")
            setRequestProperty("Accept-Language", "ar-EG,ar;q=0.9,en;q=0.8")
        }
        if (c.responseCode != 200) null
        else c.inputStream.bufferedReader().use { it.readText() }
    } catch (e: Exception) { null }

    /** يحوّل 24 ساعة → 12 ساعة "03:55". */
    fun to12h(t24: String): String = try {
        val (hS, mS) = t24.split(":")
        val h = hS.toInt()
        val h12 = when { h % 12 == 0 -> 12; else -> h % 12 }
        String.format(Locale.US, "%02d:%s", h12, mS)
    } catch (e: Exception) { t24 }

    /** يجيب مواقيت يوم المدينة المختارة. يحفظها بنظامين: 24 ساعة (للمقارنة الصح) و12 (للعرض). */
    fun fetchPrayer(ctx: Context): Boolean {
        // Only spaces are escaped, by hand. For example "Port Said" becomes "Port%20Said".
        val city = selectedCity(ctx).apiCity.replace(" ", "%20")
        val url = "https://api.aladhan.com/v1/timingsByCity?city=$city&country=Egypt&method=5"
        // On a network failure nothing is written, so the previously stored times stay visible.
        val body = get(url) ?: return false
        return try {
            val data = JSONObject(body).getJSONObject("data")
            val t = data.getJSONObject("timings")
            val hj = data.getJSONObject("date").getJSONObject("hijri")
            // Every value from this response is written in one editor. If any getString or
            // getJSONObject throws before apply(), none of the new values are saved.
            prefs(ctx).edit().apply {
                // الصلوات الخمس بالترتيب
                PRAYER_KEYS_24.forEachIndexed { i, key ->
                    val raw24 = t.getString(key).take(5) // "05:17"
                    // take(5) above keeps only the first five characters, the "HH:mm" part. Index
                    // i follows PRAYER_KEYS_24 order, and prayerMinutes and nextPrayerInfo rely on
                    // that order; the 12-hour copy is only for display.
                    putString("prayer_24_$i", raw24)
                    putString("prayer_12_$i", to12h(raw24))
                }
                val day = hj.getString("day")
                val month = hj.getJSONObject("month").getString("ar")
                val year = hj.getString("year")
                // hijriText uses this string only while the Hijri offset is zero.
                putString("hijri_text", "$day $month $year")
                // The timestamp is written only on success, so a failed fetch is retried on the
                // next fetchIfStale run.
                putLong("prayer_fetched_at", System.currentTimeMillis())
                apply()
            }
            true
        } catch (e: Exception) { false }
    }

    // مفاتيح الصلوات الخمس في رد الـ API (من غير الشروق)
    private val PRAYER_KEYS_24 = listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha")
    /**
     * Must stay aligned index by index with PRAYER_KEYS_24 and the stored prayer_*_i keys, because
     * nextPrayerInfo uses one index into all of them.
     */
    private val PRAYER_NAMES = listOf("الفجر", "الظهر", "العصر", "المغرب", "العشاء")

    /**
     * يجيب طقس المدينة المختارة (حرارة + حالة الطقس + أعلى/أدنى + الرطوبة + الرياح).
     * من Open-Meteo، ويحفظ النتيجة كأرقام.
     */
    fun fetchWeather(ctx: Context): Boolean {
        // Weather is queried by coordinates, not by the API city name used for prayers.
        val city = selectedCity(ctx)
        val url = "https://api.open-meteo.com/v1/forecast" +
                "?latitude=${city.lat}&longitude=${city.lon}" +
                "&current=temperature_2m,relative_humidity_2m,wind_speed_10m,weather_code" +
                "&daily=temperature_2m_max,temperature_2m_min" +
                "&timezone=Africa%2FCairo&forecast_days=1"
        // A failed request leaves the previous weather values and timestamp untouched.
        val body = get(url) ?: return false
        return try {
            val root = JSONObject(body)
            val current = root.getJSONObject("current")
            val daily = root.getJSONObject("daily")
            prefs(ctx).edit().apply {
                // toInt truncates toward zero instead of rounding: 23.9 becomes 23 and -0.5
                // becomes 0. Wind is truncated the same way.
                putInt("weather_temp", current.getDouble("temperature_2m").toInt())
                putInt("weather_code", current.getInt("weather_code"))
                putInt("weather_hum", current.getInt("relative_humidity_2m"))
                putInt("weather_wind", current.getDouble("wind_speed_10m").toInt())
                // أعلى/أدنى من أول قيمة في الـ daily (يوم واحد)
                val maxArr = daily.getJSONArray("temperature_2m_max")
                val minArr = daily.getJSONArray("temperature_2m_min")
                // Index 0 is the only entry, because the query asks for forecast_days=1.
                putInt("weather_max", maxArr.getDouble(0).toInt())
                putInt("weather_min", minArr.getDouble(0).toInt())
                // If any field above is missing, the exception skips this line and apply(), so
                // weather() never sees a partial set.
                putLong("weather_fetched_at", System.currentTimeMillis())
                apply()
            }
            true
        } catch (e: Exception) { false }
    }

    /**
     * Uses the device-local date. MONTH is zero-based, hence the +1, and month and day are
     * zero-padded so the key is always eight digits. The same string serves as the query date and
     * as matches_date.
     */
    private fun todayKeyEspn(): String {
        val c = Calendar.getInstance()
        return String.format(Locale.US, "%04d%02d%02d",
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH))
    }

    /** "yyyy-MM-ddTHH:mmZ" (UTC) → وقت البداية بالميلي ثانية، أو 0 لو فشل. */
    private fun parseEspnDate(iso: String): Long = try {
        // Parsed in UTC. Any string that does not fit the pattern, including the empty default,
        // yields 0. A 0 start time sorts ahead of every other match that has the same favourite
        // status and state.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", Locale.US)
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.parse(iso)?.time ?: 0L
    } catch (e: Exception) { 0L }

    /** "18:00" → "6:00 م" */
    fun kickoff12h(millis: Long): String {
        val c = Calendar.getInstance(); c.timeInMillis = millis
        val h24 = c.get(Calendar.HOUR_OF_DAY); val mn = c.get(Calendar.MINUTE)
        val h12 = when { h24 % 12 == 0 -> 12; else -> h24 % 12 }
        return "${h12}:${String.format(Locale.US, "%02d", mn)} ${if (h24 >= 12) "م" else "ص"}"
    }

    /**
     * يجيب مباريات اليوم (أهم 6 بس) من الدوريات الخمس + أبطال أوروبا والدوري الأوروبي.
     * يحفظها كـ JSON. يرجّع true لو جلب.
     */
    fun fetchMatches(ctx: Context): Boolean {
        // Computed once so the query date and the stored matches_date are the same value, even if
        // midnight passes during the loop.
        val date = todayKeyEspn()
        val all = mutableListOf<MatchInfo>()
        var any = false
        // Each league is requested separately. A failed request skips to the next league through
        // continue, without setting any.
        for ((code, nameAr) in MATCH_LEAGUES) {
            val url = "https://site.api.espn.com/apis/site/v2/sports/soccer/" +
                    "$code/scoreboard?dates=$date"
            val body = get(url) ?: continue
            val events = try {
                JSONObject(body).optJSONArray("events")
            } catch (e: Exception) { continue } ?: continue
            try {
                for (i in 0 until events.length()) {
                    val ev = events.getJSONObject(i)
                    // Only the first competitions entry of each event is read.
                    val comp = ev.getJSONArray("competitions").getJSONObject(0)
                    val statusObj = comp.getJSONObject("status")
                    val st = statusObj.getJSONObject("type")
                    val state = st.optString("state", "pre") // pre/in/post
                    val clock = statusObj.optString("displayClock", "")
                    val startMs = parseEspnDate(ev.optString("date", ""))
                    val teams = comp.getJSONArray("competitors")
                    var home: JSONObject? = null; var away: JSONObject? = null
                    for (t in 0 until teams.length()) {
                        val c = teams.getJSONObject(t)
                        // Any competitor not marked "home" is taken as away. If there are more
                        // than two competitors, the last one of each side wins.
                        if (c.optString("homeAway") == "home") home = c else away = c
                    }
                    // This continue skips only the current event, not the league.
                    if (home == null || away == null) continue
                    val ht = home.getJSONObject("team"); val at = away.getJSONObject("team")
                    // The name is taken from shortDisplayName, then displayName, then "?", and
                    // then goes through teamAr. Names with no translation stay in English.
                    val hName = teamAr(ht.optString("shortDisplayName", ht.optString("displayName", "?")))
                    val aName = teamAr(at.optString("shortDisplayName", at.optString("displayName", "?")))
                    // A missing or empty score becomes null, so upcoming matches carry no score.
                    val hScore = home.optString("score", null).let { if (it.isNullOrEmpty()) null else it }
                    val aScore = away.optString("score", null).let { if (it.isNullOrEmpty()) null else it }
                    // Logos are downloaded synchronously on this thread the first time a key is
                    // seen. Later calls hit the file cache in logoPath.
                    val hLogo = logoPath(ctx, "espn_${ht.optString("id", "x")}",
                        ht.optString("logo", ""))
                    val aLogo = logoPath(ctx, "espn_${at.optString("id", "x")}",
                        at.optString("logo", ""))
                    all.add(MatchInfo(code, nameAr, hName, aName, hScore, aScore, state, clock, startMs, hLogo, aLogo))
                }
            } catch (e: Exception) { /* نكمّل بالدوري اللي بعده */ }
            // الدوري يتحسب متجاب حتى لو وقف التحليل في النص
            any = true
        }
        // If no league produced usable data, nothing is stored and the Egyptian scrape is not
        // attempted, so the previous matches_json stays in place.
        if (!any) return false

        // مباريات الدوري المصري من ياللا كورة
        all.addAll(fetchYallaKoraMatches(ctx))

        // ترتيب حسب الأولوية وأخذ أول 6
        val sorted = sortMatches(ctx, all).take(6)
        // Compact keys are used, and matches() must read exactly the same names. A null score is
        // stored as JSON null.
        val arr = JSONArray()
        for (m in sorted) {
            arr.put(JSONObject().apply {
                put("lg", m.leagueKey); put("la", m.leagueAr)
                put("h", m.home); put("a", m.away)
                put("hs", m.homeScore ?: JSONObject.NULL)
                put("as", m.awayScore ?: JSONObject.NULL)
                put("st", m.state); put("ck", m.clock)
                put("tm", m.startMillis)
                put("hl", m.homeLogo); put("al", m.awayLogo)
            })
        }
        // The stored list is replaced as a whole. matches_fetched_at and matches_date drive the
        // staleness check in fetchIfStale.
        prefs(ctx).edit().putString("matches_json", arr.toString())
            .putString("matches_date", date)
            .putLong("matches_fetched_at", System.currentTimeMillis()).apply()
        return true
    }

    /** يقرأ المباريات المحفوظة ويرتّبها من جديد حسب التفضيلات الحالية (بدون نداء شبكة). */
    fun matches(ctx: Context): List<MatchInfo> {
        // With nothing stored yet, the result is an empty list.
        val json = prefs(ctx).getString("matches_json", null) ?: return emptyList()
        return try {
            val arr = JSONArray(json)
            val list = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // النتيجة الفاضية محفوظة كـ JSON null، و optString بترجعها "null"
                MatchInfo(o.getString("lg"), o.getString("la"), o.getString("h"), o.getString("a"),
                    o.optString("hs", null).let { if (it.isNullOrEmpty() || o.isNull("hs")) null else it },
                    o.optString("as", null).let { if (it.isNullOrEmpty() || o.isNull("as")) null else it },
                    o.getString("st"), o.optString("ck", ""), o.getLong("tm"),
                    o.optString("hl", ""), o.optString("al", ""))
            }
            // Re-sorting here reflects favourite or licence changes made since the fetch, within
            // the six stored matches.
            sortMatches(ctx, list)
        } catch (e: Exception) { emptyList() }
    }

    /** أولوية ترتيب: تفضيلات المستخدم ثم حالة المباراة ثم وقت البداية. */
    fun sortMatches(ctx: Context, list: List<MatchInfo>): List<MatchInfo> {
        // Keys are compared in order, so a finished favourite game still comes before a live
        // non-favourite one; finished games run newest first. sortedWith is stable, so full ties
        // keep their input order.
        return list.sortedWith(
            SortMatchesStartComparator(SortMatchesStateComparator(SortMatchesFavoriteComparator(ctx))))
    }

    /** الفريق المفضل (اسم عربي زي ما ظاهر في المباريات) أو null. */
    fun favEgypt(ctx: Context): String? = prefs(ctx).getString("fav_egypt_team", null)
    /**
     * The chosen name is stored exactly as given. Comparison happens after normalisation in isFav.
     */
    fun favEuro(ctx: Context): String? = prefs(ctx).getString("fav_euro_team", null)

    fun setFavEgypt(ctx: Context, name: String?) {
        // Passing null removes the key, which makes favEgypt return null. setFavEuro below works
        // the same way.
        prefs(ctx).edit().apply { if (name == null) remove("fav_egypt_team") else putString("fav_egypt_team", name) }.apply()
    }
    fun setFavEuro(ctx: Context, name: String?) {
        prefs(ctx).edit().apply { if (name == null) remove("fav_euro_team") else putString("fav_euro_team", name) }.apply()
    }

    /** يوحّد الأسماء العربية (إزالة التشكيل والتطويل وتوحيد الألف/الياء والمسافات). */
    fun normTeam(s: String): String =
        s.map {
            // Example: "إنبي" becomes "انبي". Diacritics in U+064B–U+0652 and the tatweel are
            // removed, the ends are trimmed, and inner whitespace runs collapse to one space.
            when (it) {
                'أ', 'إ', 'آ' -> 'ا'
                'ى' -> 'ي'
                else -> it
            }
        }.filter { it !in '\u064B'..'\u0652' && it != 'ـ' }.joinToString("").trim()
            .replace(Regex("\\s+"), " ")

    /** هل الفريق ده من فرقي المفضلة؟ (ميزة Pro) */
    fun isFav(ctx: Context, nameAr: String): Boolean {
        // When LicenseManager.isPro returns false, no team counts as a favourite, so sorting falls
        // back to match state and then start time.
        if (!LicenseManager.isPro(ctx)) return false
        val n = normTeam(nameAr)
        val fe = favEgypt(ctx)?.let { normTeam(it) }
        val fo = favEuro(ctx)?.let { normTeam(it) }
        // An unset favourite is null and never equals the non-null normalised name, so with none
        // set the result is false.
        return n == fe || n == fo
    }

    // ===== مباريات الدوري المصري من ياللا كورة =====
    /**
     * بنسحب مباريات الدوري المصري من yallakora.com (من الـ HTML).
     * لو الموقع غيّر الشكل بيرجّع اللي اتجمع (أو فاضي) بدون ما يبوّظ باقي المباريات.
     */
    fun fetchYallaKoraMatches(ctx: Context): List<MatchInfo> {
        // A failed request gives an empty list, never null.
        val html = getWithUA("https://www.yallakora.com/matches-center") ?: return emptyList()
        val list = mutableListOf<MatchInfo>()
        try {
            // Splitting on each card's opening tag and dropping the first piece discards the page
            // header. Each remaining piece runs up to the next card.
            val cards = Regex("""<div class="\d+ matchCard matchesList">""").split(html)
                .drop(1)
            // Groups: 1 status, 2 home logo, 3 home name, 4 home score, 5 away score, 6 time, 7
            // away logo, 8 away name. DOT_MATCHES_ALL lets .*? cross line breaks, and the lazy
            // quantifiers keep each match inside one fixture.
            val rgx = Regex(
                """<div class="matchStatus">\s*<span>(.*?)</span>.*?<div class="teams teamA">.*?<img src="([^"]+)"[^>]*>.*?<p>(.*?)</p>.*?<span class="score">(.*?)</span>\s*<span>-</span>\s*<span class="score">(.*?)</span>.*?<span class="time">(.*?)</span>.*?<div class="teams teamB">.*?<img src="([^"]+)"[^>]*>.*?<p>(.*?)</p>""",
                RegexOption.DOT_MATCHES_ALL
            )
            for (card in cards) {
                // نتأكد إن الكارت ده تحت عنوان "الدوري المصري"
                val title = Regex("""<h2>\s*(.*?)\s*</h2>""").find(card)?.groupValues?.get(1)?.trim()
                // The heading must equal this text exactly after trimming. A card with no h2 gives
                // null and is skipped.
                if (title != "الدوري المصري") continue
                for (m in rgx.findAll(card)) {
                    val stRaw = m.groupValues[1].trim()
                    // Only the two fixed labels map to pre and post. Any other status text, such
                    // as a running minute, counts as live.
                    val state = when {
                        stRaw == "لم تبدأ" -> "pre"
                        stRaw == "انتهت" -> "post"
                        else -> "in"
                    }
                    val homeT = m.groupValues[3].trim()
                    val awayT = m.groupValues[8].trim()
                    // A "-" placeholder or an empty score becomes null, the same convention as the
                    // ESPN path.
                    val hS = m.groupValues[4].trim().let { if (it == "-" || it.isEmpty()) null else it }
                    val aS = m.groupValues[5].trim().let { if (it == "-" || it.isEmpty()) null else it }
                    // For live games the raw status text doubles as the clock. Other states get an
                    // empty clock.
                    val clock = if (state == "in") m.groupValues[1].trim() else ""
                    val timeText = m.groupValues[6].trim()
                    // The time text is placed on today's date. Text whose hour does not parse
                    // gives 0.
                    val startMs = cairoTimeToMillis(timeText)
                    // The cache key is built from the normalised Arabic team name, so spelling
                    // variants that normalise the same share one logo file.
                    val hLogo = logoPath(ctx, "yk_${normTeam(homeT)}", fixYkUrl(m.groupValues[2].trim()))
                    val aLogo = logoPath(ctx, "yk_${normTeam(awayT)}", fixYkUrl(m.groupValues[7].trim()))
                    // The league key "yk.egy" keeps these entries apart from the ESPN league
                    // codes.
                    list.add(MatchInfo("yk.egy", "الدوري المصري",
                        homeT, awayT, hS, aS, state, clock, startMs, hLogo, aLogo))
                }
            }
        } catch (e: Exception) { /* الموقع اتغير — نرجّع اللي اتجمع */ }
        return list
    }

    /** روابط اللوجوهات من ياللا كورة فيها شرط مايلة (\) أو مسافات — نظبطها. */
    private fun fixYkUrl(url: String): String =
        url.replace("\\", "/").replace(" ", "%20")

    /**
     * ينزّل اللوجو ويصغّره لحد 96px ويحفظه في التخزين الداخلي.
     * يرجّع مسار الملف، أو فاضي لو فشل.
     */
    fun logoPath(ctx: Context, key: String, url: String): String {
        // An empty URL returns "" without touching the disk. Callers store "" to mean no logo.
        if (url.isEmpty()) return ""
        return try {
            val dir = java.io.File(ctx.filesDir, "logos")
            if (!dir.exists()) dir.mkdirs()
            // One file per key. An existing non-empty file returns at once, so each key is
            // downloaded only once unless its file is deleted.
            val out = java.io.File(dir, key + ".png")
            // لو محفوظة قبل كده نرجّع المسار فوراً
            if (out.exists() && out.length() > 0) return out.absolutePath
            // نحمّل ونصغّر
            val c = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000; readTimeout = 8000
                setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; SM-A245F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            }
            // A non-200 response gives "" and no file is created, so the next call tries again.
            if (c.responseCode != 200) return ""
            // If the response cannot be decoded as an image, decodeStream returns null and the
            // result is "".
            val bmp = c.inputStream.use { android.graphics.BitmapFactory.decodeStream(it) } ?: return ""
            try {
                // نصغّر لحد 96px مع الحفاظ على النسبة
                val targetW = 96
                // The ratio fits the larger side to 96. For example 200x100 gives 0.48, so 96x48.
                // A 48x48 image gives a ratio of 2 and is enlarged to 96x96.
                val ratio = minOf(targetW.toFloat() / bmp.width, targetW.toFloat() / bmp.height)
                // coerceAtLeast(1) keeps a very thin image from scaling to a zero dimension, which
                // createScaledBitmap rejects.
                val w = (bmp.width * ratio).toInt().coerceAtLeast(1)
                val h = (bmp.height * ratio).toInt().coerceAtLeast(1)
                // When the size is unchanged, the original bitmap is reused rather than copied.
                val scaled = if (w == bmp.width && h == bmp.height) bmp
                else android.graphics.Bitmap.createScaledBitmap(bmp, w, h, true)
                try {
                    out.outputStream().use { scaled.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                } finally {
                    // Only a separate scaled copy is recycled here. The original is always
                    // recycled in the outer finally.
                    if (scaled !== bmp) scaled.recycle()
                }
                // This path is returned only after compress has written the file inside use, which
                // closes the stream.
                out.absolutePath
            } finally {
                bmp.recycle()
            }
        } catch (e: Exception) { "" }
    }

    /** "20:00" (بتوقيت القاهرة) → وقت البداية بالميلي ثانية. */
    private fun cairoTimeToMillis(hhmm: String): Long {
        // Example: "20:00" gives today at 20:00:00.000 on Calendar.getInstance(). A non-numeric or
        // missing hour returns 0, and missing minutes count as 0, so "20" means 20:00.
        val parts = hhmm.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: return 0L
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val c = Calendar.getInstance()
        c.set(Calendar.HOUR_OF_DAY, h); c.set(Calendar.MINUTE, m)
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
    // يجلب البيانات القديمة في thread منفصل (شبكة)،
    // ويحدّث الودجتات مرة واحدة بعد الكل لو اتجاب أي حاجة.
    fun fetchIfStale(ctx: Context, force: Boolean = false, onDone: (() -> Unit)? = null) {
        // If another run already holds the flag, the call returns at once and its onDone is never
        // invoked.
        if (!isFetching.compareAndSet(false, true)) return   // بالفعل بيجلب — لا نقطع تحميل شغّال
        // Network work runs on a new plain thread, so the caller is never blocked.
        Thread {
            try {
                val p = prefs(ctx)
                val now = System.currentTimeMillis()
                // Example: a prayer fetch 7 hours ago is 25,200,000 ms, more than 21,600,000, so
                // it refetches. A never-fetched value reads as 0, so the age is huge and it always
                // fetches.
                val sixH = 6 * 60 * 60 * 1000L
                val oneH = 60 * 60 * 1000L
                var anyFetched = false

                // force bypasses every interval check, but a fetch that fails still counts as
                // nothing fetched.
                if (force || (now - p.getLong("prayer_fetched_at", 0L)) > sixH) {
                    if (fetchPrayer(ctx)) anyFetched = true
                }
                if (force || (now - p.getLong("weather_fetched_at", 0L)) > oneH) {
                    if (fetchWeather(ctx)) anyFetched = true
                }
                // المباريات: تحديث كل 30 دقيقة (أو فوراً لو force) — أو لو الجدول مش لنهارده.
                val thirtyMin = 30 * 60 * 1000L
                val today = todayKeyEspn()
                // A different stored date forces a refetch after midnight, even within 30 minutes
                // of the last fetch.
                if ((force || (now - p.getLong("matches_fetched_at", 0L)) > thirtyMin
                            || p.getString("matches_date", "") != today)) {
                    if (fetchMatches(ctx)) anyFetched = true
                }

                // تحديث واحد بعد الجلب لو فيه أي حاجة جديدة
                if (anyFetched) updateAllWidgets(ctx)
                // onDone runs on the worker thread, not the main thread. It is skipped if an
                // exception escapes the try.
                onDone?.invoke()
            } finally {
                // The flag is cleared even when a fetch throws, so later calls are not locked out.
                isFetching.set(false)
            }
        }.start()
    }

    // فرق الدوري المصري (لاختيار الفريق المفضل)
    val EGYPT_TEAMS = listOf("الأهلي","الزمالك","بيراميدز","سيراميكا كليوباترا","الاتحاد السكندري","إنبي","غزل المحلة","بتروجيت","طلائع الجيش","مودرن سبورت","المقاولون العرب","القناة","وادي دجلة","البنك الأهلي","الجونة","سموحة","الإسماعيلي","حرس الحدود")
    // فرق أوروبية (لاختيار الفريق المفضل)
    val EURO_TEAMS = listOf("ريال مدريد","برشلونة","أتلتيكو مدريد","إشبيلية","فالنسيا","ليفربول","مانشستر سيتي","مانشستر يونايتد","أرسنال","تشيلسي","توتنهام","نيوكاسل","بايرن ميونخ","بوروسيا دورتموند","باريس سان جيرمان","مارسيليا","إنتر","ميلان","يوفنتوس","نابولي","روما","لاتسيو")
    // ترجمة أسماء الفرق لعربي
    private val TEAM_AR = mapOf(
        "Real Madrid" to "ريال مدريد", "Barcelona" to "برشلونة", "Atlético Madrid" to "أتلتيكو مدريد",
        "Sevilla" to "إشبيلية", "Valencia" to "فالنسيا", "Villarreal" to "فياريال",
        "Real Sociedad" to "ريال سوسيداد", "Athletic Club" to "أتلتيك بلباو", "Getafe" to "خيتافي",
        "Real Betis" to "ريال بيتيس", "Málaga" to "مالاجا", "Espanyol" to "إسبانيول",
        "Celta Vigo" to "سيلتا فيجو", "Osasuna" to "أوساسونا", "Mallorca" to "مايوركا",
        "Rayo Vallecano" to "رايو فايكانو", "Alavés" to "ألافيس", "Girona" to "جيرونا",
        "Levante" to "ليفانتي", "Elche" to "إلتشي", "Oviedo" to "ريال أوفييدو",
        "Liverpool" to "ليفربول", "Man City" to "مانشستر سيتي", "Man United" to "مانشستر يونايتد",
        "Arsenal" to "أرسنال", "Chelsea" to "تشيلسي", "Tottenham" to "توتنهام",
        "Newcastle" to "نيوكاسل", "Aston Villa" to "أستون فيلا", "Everton" to "إيفرتون",
        "West Ham" to "وست هام", "Brighton" to "برايتون", "Brentford" to "برينتفورد",
        "Fulham" to "فولهام", "Crystal Palace" to "كريستال بالاس", "Nottingham Forest" to "نوتنجهام فورست",
        "Wolves" to "ولفرهامبتون", "Leeds" to "ليدز", "Sunderland" to "سندرلاند",
        "Burnley" to "بيرنلي", "Bournemouth" to "بورنموث",
        "Inter" to "إنتر", "Milan" to "ميلان", "Juventus" to "يوفنتوس", "Napoli" to "نابولي",
        "Roma" to "روما", "Lazio" to "لاتسيو", "Atalanta" to "أتالانتا", "Fiorentina" to "فيورنتينا",
        "Torino" to "تورينو", "Bologna" to "بولونيا", "Udinese" to "أودينيزي", "Sassuolo" to "ساسولو",
        "Cagliari" to "كالياري", "Venezia" to "فينيزيا", "Como" to "كومو", "Genoa" to "جنوى",
        "Parma" to "بارما", "Verona" to "هيلاس فيرونا", "Lecce" to "ليتشي", "Pisa" to "بيزا",
        "Cremonese" to "كريمونيز",
        "Bayern" to "بايرن ميونخ", "Dortmund" to "بوروسيا دورتموند", "Leverkusen" to "باير ليفركوزن",
        "RB Leipzig" to "لايبزيج", "Frankfurt" to "آينتراخت فرانكفورت", "Stuttgart" to "شتوتجارت",
        "Wolfsburg" to "فولفسبورج", "Gladbach" to "مونشنجلادباخ", "Hoffenheim" to "هوفنهايم",
        "Freiburg" to "فرايبورج", "Mainz" to "ماينز", "Augsburg" to "أوجسبورج",
        "Union Berlin" to "يونيون برلين", "Werder Bremen" to "فيردر بريمن", "St. Pauli" to "سانت باولي",
        "Hamburg" to "هامبورج", "FC Köln" to "كولن", "Heidenheim" to "هايدنهايم",
        "PSG" to "باريس سان جيرمان", "Marseille" to "مارسيليا", "Monaco" to "موناكو",
        "Lyon" to "ليون", "Lille" to "ليل", "Nice" to "نيس", "Lens" to "لانس",
        "Rennes" to "رين", "Strasbourg" to "ستراسبورج", "Toulouse" to "تولوز",
        "Nantes" to "نانت", "Brest" to "بريست", "Auxerre" to "أوكسير", "Metz" to "ميتز",
        "Le Havre" to "لوهافر", "Angers" to "أنجيه", "Lorient" to "لوريان", "Paris FC" to "باريس إف سي",
        // فرق مصرية
        "Al Ahly" to "الأهلي", "Zamalek" to "الزمالك", "Pyramids" to "بيراميدز"
    )

    /**
     * The lookup is exact: a name spelled differently, such as without the accent in "Atlético",
     * stays in English.
     */
    fun teamAr(name: String): String = TEAM_AR[name] ?: name

    /** الدوريات من ESPN (كود الدوري → الاسم العربي). */
    private val MATCH_LEAGUES = listOf(
        "eng.1" to "الدوري الإنجليزي",
        "esp.1" to "الدوري الإسباني",
        "ita.1" to "الدوري الإيطالي",
        "ger.1" to "الدوري الألماني",
        "fra.1" to "الدوري الفرنسي",
        "uefa.champions" to "دوري أبطال أوروبا",
        "uefa.europa" to "الدوري الأوروبي"
    )

    /** يمنع تشغيل جلبين في نفس الوقت. */
    private val isFetching = AtomicBoolean(false)

    // ===== مساعدات عرض مشتركة (الأسماء العربية + الأرقام الإنجليزي) =====
    // القاعدة: الأسماء العربية والتاريخ الميلادي بتتعرض بأرقام إنجليزي (0-9).

    private val arLocale = Locale("ar", "EG")

    /** يحوّل أي أرقام عربية شرقية (٠-٩) لإنجليزي (0-9). */
    fun toLatinDigits(s: String): String {
        // Only the ten Arabic-Indic digits are replaced; everything else is copied as is. For
        // example "٢٥ رجب" becomes "25 رجب".
        val sb = StringBuilder(s.length)
        for (ch in s) {
            when (ch) {
                '٠' -> sb.append('0'); '١' -> sb.append('1'); '٢' -> sb.append('2')
                '٣' -> sb.append('3'); '٤' -> sb.append('4'); '٥' -> sb.append('5')
                '٦' -> sb.append('6'); '٧' -> sb.append('7'); '٨' -> sb.append('8')
                '٩' -> sb.append('9'); else -> sb.append(ch)
            }
        }
        return sb.toString()
    }

    /** يوم الأسبوع بالعربي: "الجمعة". */
    fun arabicWeekday(date: Date = Date()): String {
        // Returned without digit conversion, because a weekday name contains no digits.
        return SimpleDateFormat("EEEE", arLocale).format(date)
    }

    /** تاريخ ميلادي بالعربي بنمط "d MMMM yyyy" — أرقام إنجليزي. */
    fun arabicGregorianDate(date: Date = Date()): String {
        // Converting afterwards gives Latin digits no matter which digit set the Arabic-locale
        // formatter emits.
        val s = SimpleDateFormat("d MMMM yyyy", arLocale).format(date)
        return toLatinDigits(s)
    }

    /** تاريخ مختصر بالعربي: "اليوم، d الشهر" — أرقام إنجليزي. */
    fun arabicShortDate(date: Date = Date()): String {
        // The Arabic comma in the pattern is literal text, not a pattern letter.
        val s = SimpleDateFormat("EEEE، d MMMM", arLocale).format(date)
        return toLatinDigits(s)
    }

    /** تاريخ هجري جاهز بالعربي. يشمل إزاحة اليوم الواحد لو المستخدم ظبطها. */
    fun hijriText(ctx: Context): String {
        // A stored API string is used only with a zero offset. Any offset, or no stored string,
        // computes the date locally with ICU's Umm al-Qura calculation.
        val offset = hijriOffsetDays(ctx)
        // لو في إزاحة (أو مفيش قيمة محفوظة) نحسب محلياً بـ ICU
        if (offset == 0) {
            val stored = prefs(ctx).getString("hijri_text", null)
            if (stored != null) return toLatinDigits(stored)
        }
        return try {
            val cal = IslamicCalendar()           // تقويم هجري (ICU)
            cal.setCalculationType(IslamicCalendar.CalculationType.ISLAMIC_UMALQURA) // أم القرى
            // The offset moves the instant by whole days: +1 adds 86,400,000 ms, so tomorrow's
            // Hijri date is shown.
            cal.timeInMillis = System.currentTimeMillis() + offset * 24L * 60 * 60 * 1000
            val months = listOf(
                "محرم", "صفر", "ربيع الأول", "ربيع الآخر", "جمادى الأولى", "جمادى الآخرة",
                "رجب", "شعبان", "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
            )
            val day = cal.get(Calendar.DAY_OF_MONTH)
            // The list index follows the calendar's zero-based month, 0 to 11.
            val month = months[cal.get(Calendar.MONTH)]   // Calendar.MONTH بيرجع 0-11
            val year = cal.get(Calendar.YEAR)
            "$day $month $year"
        } catch (e: Exception) { "—" }
    }

    /** إزاحة اليوم الهجري المحفوظة (0 = تلقائي أم القرى، +1 / -1 = تصحيح يدوي). */
    fun hijriOffsetDays(ctx: Context): Int = prefs(ctx).getInt("hijri_offset_days", 0)

    /** يحفظ إزاحة الهجري (بين -1 و +1 يوم). */
    fun setHijriOffsetDays(ctx: Context, days: Int) {
        // Clamped before saving: 3 becomes 1 and -5 becomes -1.
        prefs(ctx).edit().putInt("hijri_offset_days", days.coerceIn(-1, 1)).apply()
    }

    /** وصف الإزاحة بالعربي: "بدون تعديل" / "+1 يوم" / "-1 يوم". */
    fun hijriOffsetLabel(ctx: Context): String = when (hijriOffsetDays(ctx)) {
        // Any stored value other than ±1 reads as no adjustment, although the setter only ever
        // stores -1, 0 or 1.
        1 -> "+1 يوم"
        -1 -> "-1 يوم"
        else -> "بدون تعديل"
    }

    /** يحوّل كود حالة الطقس (WMO) لعربي. */
    fun weatherCodeArabic(code: Int): String = when (code) {
        // Unlisted codes, including the -1 that weather() passes when no code is stored, map to a
        // dash.
        0 -> "صافٍ"; 1 -> "صحو غالباً"; 2 -> "غائم جزئياً"; 3 -> "غائم"
        45, 48 -> "ضباب"; 51, 53, 55 -> "رذاذ"; 56, 57 -> "رذاذ متجمد"
        61 -> "مطر خفيف"; 63 -> "مطر"; 65 -> "مطر غزير"; 66, 67 -> "مطر متجمد"
        71, 73, 75, 77 -> "ثلج"; 80 -> "زخات خفيفة"; 81 -> "زخات مطر"
        82 -> "زخات غزيرة"; 85, 86 -> "زخات ثلج"; 95 -> "عاصفة رعدية"
        96, 99 -> "عاصفة مع برد"; else -> "—"
    }

    // ===== قراءة عامة (بلا شبكة) =====

    data class NextPrayerInfo(
        val index: Int, val name: String, val time12: String,
        val remainingMinutes: Int, val remainingText: String, val progressPct: Int
    )

    /**
     * Index i here is the same prayer as index i in prayerTimes12 and the stored prayer_*_i keys.
     */
    fun prayerNames(): List<String> = PRAYER_NAMES

    /** مواقيت الـ5 صلوات بتنسيق 12 ساعة (مرتبة الفجر→العشاء). */
    fun prayerTimes12(ctx: Context): List<String> {
        val p = prefs(ctx)
        // Always five entries. A missing time shows as "—".
        return (0..4).map { i -> p.getString("prayer_12_$i", "—") ?: "—" }
    }

    /** دقائق اليوم لكل صلاة من نظام 24 ساعة (null لو فيه معلومة مفقودة). */
    private fun prayerMinutes(ctx: Context): List<Int>? {
        // The return inside map leaves prayerMinutes itself, so one missing or malformed time
        // makes the whole result null.
        val p = prefs(ctx)
        return (0..4).map { i ->
            val raw = p.getString("prayer_24_$i", null) ?: return null
            val parts = raw.split(":")
            if (parts.size < 2) return null
            val h = parts[0].toIntOrNull() ?: return null
            val m = parts[1].toIntOrNull() ?: return null
            // Example: "05:17" gives 5*60+17 = 317 minutes.
            h * 60 + m
        }
    }

    /** فهرس الصلاة الجاية (لو خلصت كلهم → أول صلاة بكرة). أو -1 لو مفيش بيانات. */
    fun nextPrayerIndex(ctx: Context): Int {
        // -1 means there is no usable data. After Isha the result is 0, meaning Fajr tomorrow.
        val mins = prayerMinutes(ctx) ?: return -1
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // The comparison is strict: at the exact minute of a prayer, that prayer counts as passed
        // and the next one is returned.
        for (i in 0..4) if (mins[i] > nowMin) return i
        return 0
    }

    /** معلومات الصلاة الجاية + العد التنازلي + شريط التقدم بين الصلاتين. */
    fun nextPrayerInfo(ctx: Context): NextPrayerInfo? {
        val mins = prayerMinutes(ctx) ?: return null
        val times12 = prayerTimes12(ctx)
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // found stays false only when every prayer today is at or before the current minute.
        var idx = 0; var found = false
        for (i in 0..4) if (mins[i] > nowMin) { idx = i; found = true; break }
        // لو كل صلوات اليوم عدّت → الجاية بكرة = الفجر (زيادة 24 ساعة)
        val target = if (found) mins[idx] else mins[0] + 24 * 60
        // الصلاة اللي قبل الجاية لحساب التقدم (لو الجاية هي الفجر، اللي قبلها العشاء إمبارح)
        val prevMin = when {
            idx == 0 && found -> mins[4] - 24 * 60
            idx == 0 -> mins[4]
            else -> mins[idx - 1]
        }
        // rem is the countdown in minutes. For example Asr at 915 and now at 800 gives 115, shown
        // as "بعد 1 س 55 د".
        val rem = (target - nowMin).coerceAtLeast(0)
        val span = (target - prevMin).coerceAtLeast(1)
        // Example: previous Dhuhr 720, next Asr 915, now 800. span is 195, elapsed is 80, so
        // 8000/195 = 41. The floor of 5 keeps the bar from ever looking empty.
        val pct = (((nowMin - prevMin).coerceIn(0, span) * 100) / span).coerceIn(5, 100)
        val h = rem / 60; val m = rem % 60
        val txt = when {
            rem <= 0 -> "الآن"
            h > 0 && m > 0 -> "بعد $h س $m د"
            h > 0 -> "بعد $h س"
            else -> "بعد $m د"
        }
        // After Isha, idx is 0, so the returned name and time are Fajr's, with the countdown
        // running to the next day.
        return NextPrayerInfo(idx, PRAYER_NAMES[idx], times12[idx], rem, txt, pct)
    }

    // ===== الطقس: محفوظ — بلا شبكة في القراءة =====

    data class Weather(
        val temp: Int?, val cond: String, val max: Int?, val min: Int?,
        val wind: Int?, val humidity: Int? = null
    )

    /**
     * No network call is made; this reads only the values stored by fetchWeather.
     */
    fun weather(ctx: Context): Weather {
        val p = prefs(ctx)
        /**
         * weather_temp works as the flag for the whole set, because fetchWeather writes all the
         * fields together or none of them.
         */
        if (!p.contains("weather_temp")) return Weather(null, "—", null, null, null, null)
        return Weather(
            temp = p.getInt("weather_temp", 0),
            cond = weatherCodeArabic(p.getInt("weather_code", -1)),
            max = p.getInt("weather_max", 0),
            min = p.getInt("weather_min", 0),
            wind = p.getInt("weather_wind", 0),
            humidity = p.getInt("weather_hum", 0)
        )
    }

    /**
     * GlassWidgetProvider instances are redrawn one by one; every other widget type is left to
     * NewWidgetCommon.
     */
    fun updateAllWidgets(ctx: Context) {
        val mgr = AppWidgetManager.getInstance(ctx)
        // تحديث ودجتات GlassWidgetProvider
        val small = mgr.getAppWidgetIds(ComponentName(ctx, GlassWidgetProvider::class.java))
        small.forEach { GlassWidgetProvider.update(ctx, mgr, it) }
        // تحديث الودجتات الجديدة
        NewWidgetCommon.updateAllNewWidgets(ctx)
    }

    fun battery(ctx: Context): Battery {
        // Registering with a null receiver only returns the current sticky battery intent without
        // subscribing to updates.
        val i = ctx.registerReceiver(null, android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val level = i?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = i?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100
        val status = i?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Example: level 45 with scale 100 gives 45, and level 3 with scale 4 gives 75. With no
        // intent or a negative level the result is 0.
        val pct = if (level >= 0 && scale > 0) level * 100 / scale else 0
        // A full battery also counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL
        return Battery(pct, charging)
    }

    /**
     * Persisted under compact keys in fetchMatches and read back in matches(). A new field needs
     * both places updated.
     */
    data class MatchInfo(
        val leagueKey: String, val leagueAr: String,
        val home: String, val away: String,
        val homeScore: String?, val awayScore: String?,
        val state: String,       // "pre" | "in" | "post"
        val clock: String,       // وقت المباراة لو جارية
        val startMillis: Long,   // وقت البداية بالميلي ثانية
        val homeLogo: String = "",  // مسار ملف الشعار
        val awayLogo: String = ""
    )
    /**
     * level is a whole percentage from 0 to 100, and charging is true while charging or full.
     */
    data class Battery(val level: Int, val charging: Boolean)
}
