package com.telvito.widgetstudio

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.telvito.widgetstudio.stubs.UpdateStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest : HomeScreen() {

    private fun open(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClass(app, MainActivity::class.java)).setup().get()

    private fun rows(activity: MainActivity): List<TextView> = textViews(activity.window.decorView)

    private fun tap(activity: MainActivity, prefix: String) = rows(activity).first { it.text.startsWith(prefix) }.performClick()

    private fun choose(item: Int) {
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item)
        idle()
    }

    @Test
    fun opensFromTheLauncherAndOpenProShowsAnUnpaidProScreen() {
        assertTrue(rows(open()).any { it.text == "المدينة: القاهرة" })
        open(Intent().putExtra(MainActivity.EXTRA_OPEN_PRO, true))
        val pro = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(pro).message.endsWith("Pro غير مفعّل"))
        pro.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("Pro غير مفعّل", ShadowToast.getTextOfLatestToast())
        assertFalse(LicenseManager.isPro(app, true))
    }

    @Test
    fun cityAndHijriOffsetChangeThePlacedWidgets() {
        val prayer = place(PrayerWidgetProvider::class.java, R.layout.widget_prayer_new)
        val hijri = place(HijriWidgetProvider::class.java, R.layout.widget_hijri_new)
        val cairoFajr = text(prayer, R.id.p_time_0)
        val hijriBefore = text(hijri, R.id.widget_hijri_date)
        val activity = open()
        tap(activity, "المدينة")
        choose(WidgetData.CITIES.indexOfFirst { it.key == "aswan" })
        fetch()
        assertEquals("مواقيت الصلاة — أسوان", text(prayer, R.id.widget_title))
        assertTrue(cairoFajr != text(prayer, R.id.p_time_0))
        tap(activity, "تعديل الهجري")
        choose(2)
        assertEquals("+1 يوم", WidgetData.hijriOffsetLabel(app))
        assertTrue(hijriBefore != text(hijri, R.id.widget_hijri_date))
    }

    @Test
    fun proRowsRefuseWithoutProAndWorkWithIt() {
        val activity = open()
        tap(activity, "الفريق المصري المفضل")
        assertEquals("ميزة Pro فقط", ShadowToast.getTextOfLatestToast())
        assertNull(WidgetData.favEgypt(app))
        LicenseManager.billing = PaidBilling()
        tap(activity, "الفريق المصري المفضل")
        choose(1)
        assertEquals(WidgetData.EGYPT_TEAMS[0], WidgetData.favEgypt(app))
    }

    @Test
    fun updateCheckShowsAvailableUpToDateAndFailed() {
        val activity = open()
        fun check(json: String?): String {
            UpdateStandIn.versionJson = json
            val before = rows(activity).last().text.toString()
            tap(activity, before)
            val deadline = System.currentTimeMillis() + 10_000
            var shown: String
            do { Thread.sleep(20); idle(); shown = rows(activity).last().text.toString() }
            while (shown == before && System.currentTimeMillis() < deadline)
            return shown
        }
        assertEquals("تحديث متاح: 1.1\nتحسينات",
            check("""{"versionCode":2,"versionName":"1.1","apkUrl":"https://updates.example/a.apk","notes":"تحسينات"}"""))
        assertEquals("التطبيق محدّث", check("""{"versionCode":1,"apkUrl":"https://updates.example/a.apk"}"""))
        assertEquals("تعذّر التحقق من التحديثات", check(null))
    }

    @Test
    fun proDesignIsLockedWithoutProAndRendersWithIt() {
        val id = place(CrescentWidgetProvider::class.java, R.layout.widget_pro_crescent)
        assertEquals("تصميم Pro", text(id, R.id.pro_locked_title))
        find<View>(id, R.id.widget_root).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra(MainActivity.EXTRA_OPEN_PRO, false))
        LicenseManager.billing = PaidBilling()
        WidgetData.updateAllWidgets(app)
        assertTrue(texts(view(id)).contains("76%"))
        assertNull(view(id).findViewById(R.id.pro_locked_title))
    }
}
