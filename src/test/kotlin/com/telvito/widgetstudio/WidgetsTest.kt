/*
 * Robolectric tests that place each home-screen widget and check its rendered text, colours and
 * alarms against values the test works out for itself, through the Adhan library, WidgetData
 * helpers or fixtures registered with FootballStandIn. Place, fetch and find are used as helpers
 * throughout: a widget is placed first and its views are then read. Some tests change shared state
 * before placing a widget: the Hijri offset, the fixture registry, LicenseManager.billing and the
 * pending_template preference. Where data must exist before a fetch, as with the fixtures, the
 * order of those calls matters.
 */
package com.telvito.widgetstudio

import android.appwidget.AppWidgetManager
import android.graphics.Color
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ViewFlipper
import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.telvito.widgetstudio.stubs.FootballStandIn
import com.telvito.widgetstudio.stubs.FootballStandIn.Fixture
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetsTest : HomeScreen() {

    @Test
    fun everyLayoutInflates() {
        // Reflection walks every static field of the generated R.layout class, and getInt(null)
        // reads each layout id, so a new layout is covered without editing the test. The field
        // name is the assertion message, so a layout that fails to inflate is named in the
        // failure.
        for (f in R.layout::class.java.fields) {
            assertNotNull(f.name, LayoutInflater.from(app).inflate(f.getInt(null), FrameLayout(app), false))
        }
    }

    @Test
    fun prayerWidgetShowsTheCitysTimesAndMarksTheNext() {
        val id = place(PrayerWidgetProvider::class.java, R.layout.widget_prayer_new)
        // Fajr is computed here with the Adhan library, the Egyptian method and Cairo's
        // coordinates, the same inputs PrayerTimesStandIn uses, so this value and the widget's
        // come from one formula.
        val fajr = PrayerTimes(Coordinates(30.0444, 31.2357), DateComponents.from(Date()),
            CalculationMethod.EGYPTIAN.parameters).fajr
        // "hh:mm" is a 12-hour clock with no AM/PM marker, and Locale.US keeps the digits Latin,
        // so a fajr at 04:15 reads "04:15".
        assertEquals(SimpleDateFormat("hh:mm", Locale.US).format(fajr), text(id, R.id.p_time_0))
        assertEquals("مواقيت الصلاة — القاهرة", text(id, R.id.widget_title))
        val next = WidgetData.nextPrayerIndex(app)
        val names = intArrayOf(R.id.p_name_0, R.id.p_name_1, R.id.p_name_2, R.id.p_name_3, R.id.p_name_4)
        for (i in 0..4) {
            // Comparing two booleans checks both directions: the next prayer's name must be gold,
            // and each of the other four must not be.
            assertEquals(i == next, color(id, names[i]) == Color.parseColor("#F5C451"))
        }
    }

    @Test
    fun hijriWidgetShowsWeekdayHijriAndGregorian() {
        val id = place(HijriWidgetProvider::class.java, R.layout.widget_hijri_new)
        assertEquals(WidgetData.arabicWeekday(Date()), text(id, R.id.widget_weekday))
        assertEquals(WidgetData.arabicGregorianDate(Date()), text(id, R.id.widget_date))
        val before = text(id, R.id.widget_hijri_date)
        WidgetData.setHijriOffsetDays(app, 1)
        WidgetData.updateAllWidgets(app)
        assertNotEquals(before, text(id, R.id.widget_hijri_date))
    }

    @Test
    fun weatherWidgetShowsTheCitysWeather() {
        val id = place(WeatherWidgetProvider::class.java, R.layout.widget_weather_new)
        val w = WidgetData.weather(app)
        assertEquals("القاهرة", text(id, R.id.widget_city))
        assertEquals("${w.temp}°", text(id, R.id.widget_temp))
        // Only the order is checked, not exact values. In WeatherStandIn the current temperature
        // is mean minus swing times a cosine, so it always lies within the max and min of mean ±
        // swing. A missing field fails here on !!.
        assertTrue(w.max!! >= w.temp!! && w.temp!! >= w.min!!)
        assertEquals(w.cond, text(id, R.id.widget_cond))
    }

    @Test
    fun batteryWidgetShowsLevelAndCharging() {
        val id = place(BatteryWidgetProvider::class.java, R.layout.widget_battery_new)
        assertEquals("76%", text(id, R.id.widget_battery_pct))
        assertEquals("يشحن الآن", text(id, R.id.widget_battery_status))
    }

    @Test
    fun matchesWidgetShowsTodaysFixturesSorted() {
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        FootballStandIn.clear()
        FootballStandIn.register("esp.1", today, Fixture("Real Madrid", "Barcelona", "22:00"))
        FootballStandIn.register("eng.1", today, Fixture("Liverpool", "Arsenal", "18:30", "in", "1", "0", "34'"))
        FootballStandIn.register(FootballStandIn.EGYPT, today, Fixture("الأهلي", "الزمالك", "20:00", "post", "2", "1"))
        val id = place(MatchesWidgetProvider::class.java, R.layout.widget_matches)
        // The fixtures are registered before this fetch, so the fetch can find them.
        fetch(force = true)
        val shown = texts(find<android.view.View>(id, R.id.matches_list))
        // The English block comes first, with its live 18:30 match showing the score and the
        // clock, ahead of the Spanish 22:00 match. Team and league names appear in Arabic. Only
        // the first seven texts have a fixed order; the Egyptian block is only checked for being
        // present.
        assertEquals(listOf("الدوري الإنجليزي", "ليفربول", "1 - 0", "34'", "أرسنال", "الدوري الإسباني", "ريال مدريد"),
            shown.take(7))
        assertTrue(shown.containsAll(listOf("الأهلي", "2 - 1", "الزمالك")))
    }

    @Test
    fun calendarPagesMonthsAndShowsTheTappedDay() {
        val id = place(CalendarWidgetProvider::class.java, R.layout.widget_calendar)
        val thisMonth = text(id, R.id.cal_month_title)
        find<android.view.View>(id, R.id.cal_btn_next).performClick()
        idle()
        // This is the first day of next month, formatted as an Arabic Egyptian "MMMM yyyy" with
        // its digits made Latin. That is what the title must show after one tap on next.
        val next = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, 1) }
        assertEquals(WidgetData.toLatinDigits(SimpleDateFormat("MMMM yyyy", Locale("ar", "EG")).format(next.time)),
            text(id, R.id.cal_month_title))
        assertNotEquals(thisMonth, text(id, R.id.cal_month_title))
        val row = find<android.view.ViewGroup>(id, R.id.cal_row_2)
        // Tapping the fourth cell of the third row must fill the detail bar. Only the " = "
        // separator is checked, so the test does not depend on which date that cell holds.
        row.getChildAt(3).performClick()
        idle()
        assertTrue(text(id, R.id.cal_detail_bar).contains(" = "))
    }

    @Test
    fun countdownShowsDaysLeftAndChangesOccasion() {
        val id = place(CountdownWidgetProvider::class.java, R.layout.widget_countdown)
        val shown = CountdownWidgetProvider.current(app, id, System.currentTimeMillis())
        assertEquals(shown.occasion.name, text(id, R.id.cd_label))
        assertEquals(shown.daysLeft.toString(), text(id, R.id.cd_days))
        find<android.view.View>(id, R.id.cd_change).performClick()
        idle()
        // Tapping change moves to the next entry of OCCASIONS. The % 4 wraps the last entry back
        // to the first, which assumes exactly four occasions.
        val after = CountdownWidgetProvider.OCCASIONS[(CountdownWidgetProvider.OCCASIONS.indexOf(shown.occasion) + 1) % 4]
        assertEquals(after.name, text(id, R.id.cd_label))
    }

    @Test
    fun countdownCountsToAKnownUmmAlQuraDate() {
        // 1 Ramadan 1448 is 8 February 2027 on the Umm al-Qura calendar.
        val christmas = Calendar.getInstance().apply { set(2026, Calendar.DECEMBER, 25, 10, 0) }.timeInMillis
        val ramadan = CountdownWidgetProvider.countdown(app, CountdownWidgetProvider.OCCASIONS[0], christmas)
        // From 25 December 10:00 to 8 February is 31 days to 25 January plus 14 more, so 45.
        assertEquals(45, ramadan.daysLeft)
        WidgetData.setHijriOffsetDays(app, 1)
        // With an offset of one day the counted start falls a day earlier, so the count drops from
        // 45 to 44.
        assertEquals(44, CountdownWidgetProvider.countdown(app, CountdownWidgetProvider.OCCASIONS[0], christmas).daysLeft)
    }

    @Test
    fun clockTickRedrawsClocksAndLastDeleteCancelsIt() {
        val provider = FlipWidgetProvider()
        val alarms = shadowOf(app.getSystemService(android.app.AlarmManager::class.java))
        provider.onEnabled(app)
        // onEnabled must schedule the first tick at the next minute boundary, and onDisabled must
        // cancel it when no clock is left.
        assertEquals(ClockTickScheduler.nextMinute(System.currentTimeMillis()), alarms.peekNextScheduledAlarm()!!.triggerAtTime)
        provider.onDisabled(app)
        assertNull("no clock left", alarms.peekNextScheduledAlarm())

        val id = place(FlipWidgetProvider::class.java, R.layout.widget_flip)
        val tick = alarms.peekNextScheduledAlarm()!!
        // A trigger time that divides by 60000 ms falls exactly on a minute.
        assertEquals(0L, tick.triggerAtTime % 60_000L)
        val minutes = find<ViewFlipper>(id, R.id.flip_minutes_flipper)
        val a = find<android.widget.TextView>(id, R.id.flip_minutes_top_a)
        val b = find<android.widget.TextView>(id, R.id.flip_minutes_top_b)
        a.text = "--"; b.text = "--"
        tick.operation!!.send()
        idle()
        val shown = if (minutes.displayedChild == 0) a else b
        assertEquals(String.format(Locale.US, "%02d", Calendar.getInstance().get(Calendar.MINUTE)), shown.text.toString())
        provider.onDisabled(app)
        // With a flip widget still placed, onDisabled must keep the tick alarm.
        assertNotNull("a flip clock is still placed", alarms.peekNextScheduledAlarm())

        // 300 dp tall: each of the 5 cards gets (300 - 28 - 38) / 5 = 46.8 dp, so 46 sp digits fit.
        provider.onAppWidgetOptionsChanged(app, AppWidgetManager.getInstance(app), id, android.os.Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250); putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300)
        })
        // textSize is in pixels, so dividing it by scaledDensity gives sp.
        assertEquals(46f, find<android.widget.TextView>(id, R.id.flip_minutes_top_a).textSize / app.resources.displayMetrics.scaledDensity, 0.01f)
    }

    @Test
    fun dateChangeRefetchesTheDataAndSchedulesTheTick() {
        val prefs = NewWidgetPrefs.prefs(app)
        val fetchedAt = prefs.getLong("prayer_fetched_at", 0L)
        // The 5 ms pause makes any new fetch time strictly greater than the old one, even on a
        // coarse clock.
        Thread.sleep(5)
        app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_DATE_CHANGED))
        idle()
        val deadline = System.currentTimeMillis() + 10_000
        // The refetch finishes outside the main looper, so the test polls every 20 ms for up to 10
        // seconds until the stored fetch time changes.
        while (prefs.getLong("prayer_fetched_at", 0L) == fetchedAt && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(prefs.getLong("prayer_fetched_at", 0L) > fetchedAt)
        assertNotNull(shadowOf(app.getSystemService(android.app.AlarmManager::class.java)).nextScheduledAlarm)
    }

    @Test
    fun designsRenderEveryPartInTheirColours() {
        LicenseManager.billing = PaidBilling()
        val designs = listOf(
            Triple(BentoWidgetProvider::class.java, R.layout.widget_design_bento, Color.parseColor("#D4AF37")),
            Triple(AlabasterWidgetProvider::class.java, R.layout.widget_design_alabaster, Color.parseColor("#B08D3C")),
            Triple(HorizonWidgetProvider::class.java, R.layout.widget_design_horizon, Color.parseColor("#F5C451")),
            Triple(CrescentWidgetProvider::class.java, R.layout.widget_pro_crescent, Color.WHITE),
            Triple(ObsidianWidgetProvider::class.java, R.layout.widget_pro_obsidian, Color.parseColor("#E8C56B")),
            Triple(AuroraWidgetProvider::class.java, R.layout.widget_pro_aurora, Color.parseColor("#34D399")),
            Triple(EmeraldWidgetProvider::class.java, R.layout.widget_pro_emerald, Color.parseColor("#ECFDF5")),
            Triple(NordicWidgetProvider::class.java, R.layout.widget_pro_nordic, Color.parseColor("#2563EB")),
            Triple(CyberWidgetProvider::class.java, R.layout.widget_pro_cyber, Color.parseColor("#2DD4BF")),
        )
        val weekday = WidgetData.arabicWeekday(Date())
        for ((provider, layout, charging) in designs) {
            val id = place(provider, layout)
            // Every text in the widget's view tree is collected, so each check below only asks
            // whether a value appears somewhere, not in which view.
            val all = texts(view(id))
            val name = provider.simpleName
            assertTrue(name, all.contains(weekday))
            assertTrue(name, all.contains("76%"))
            assertTrue(name, all.contains("${WidgetData.weather(app).temp}°"))
            assertTrue(name, all.any { it == nowPair().second })
            // Crescent is the one design not checked for the fifth entry of prayerTimes12.
            if (provider != CrescentWidgetProvider::class.java) assertTrue(name, all.contains(WidgetData.prayerTimes12(app)[4]))
            // The third element of each triple is the colour the design gives the battery
            // percentage.
            assertEquals(name, charging, color(id, R.id.widget_battery_pct))
        }
    }

    @Test
    fun glassWidgetUsesThePendingTemplateOnce() {
        // The first Glass widget placed takes the pending "weather" template. The second, placed
        // afterwards, must show the clock instead, which shows the template is used only once.
        NewWidgetPrefs.prefs(app).edit().putString("pending_template", "weather").apply()
        val weather = place(GlassWidgetProvider::class.java, R.layout.widget_glass)
        val clock = place(GlassWidgetProvider::class.java, R.layout.widget_glass)
        assertEquals("القاهرة", text(weather, R.id.widget_city))
        assertEquals("العظمى ${WidgetData.weather(app).max}°", text(weather, R.id.widget_max))
        assertEquals(GlassWidgetProvider.time12(Date()), text(clock, R.id.widget_time))
    }
}
