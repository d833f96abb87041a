package com.telvito.widgetstudio

import android.icu.util.IslamicCalendar
import com.telvito.widgetstudio.stubs.FootballStandIn
import com.telvito.widgetstudio.stubs.FootballStandIn.Fixture
import com.telvito.widgetstudio.stubs.StandIns
import com.telvito.widgetstudio.stubs.UpdateStandIn
import java.time.LocalDate
import java.time.ZoneId
import java.util.Calendar
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest : HomeScreen() {

    private fun prefs() = NewWidgetPrefs.prefs(app)

    @Test
    fun aFailedFetchKeepsTheOldValues() {
        val times = WidgetData.prayerTimes12(app)
        val weather = WidgetData.weather(app)
        StandIns.stop()
        try {
            assertFalse(WidgetData.fetchPrayer(app))
            assertFalse(WidgetData.fetchWeather(app))
            assertFalse(WidgetData.fetchMatches(app))
            assertEquals(times, WidgetData.prayerTimes12(app))
            assertEquals(weather, WidgetData.weather(app))
        } finally {
            StandIns.start()
        }
    }

    @Test
    fun fetchIfStaleFetchesOnlyStaleDataUnlessForced() {
        val fetchedAt = prefs().getLong("prayer_fetched_at", 0L)
        assertTrue(fetchedAt > 0)
        Thread.sleep(5)
        fetch()
        assertEquals(fetchedAt, prefs().getLong("prayer_fetched_at", 0L))
        prefs().edit().putLong("weather_fetched_at", fetchedAt - 61 * 60 * 1000L).apply()
        fetch()
        assertEquals(fetchedAt, prefs().getLong("prayer_fetched_at", 0L))
        assertTrue(prefs().getLong("weather_fetched_at", 0L) > fetchedAt)
        fetch(force = true)
        assertTrue(prefs().getLong("prayer_fetched_at", 0L) > fetchedAt)
    }

    @Test
    fun afterIshaTheNextPrayerIsTomorrowsFajr() {
        val now = Calendar.getInstance()
        val nowMin = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        // Five prayers in the five minutes before now; only 00:00 to 00:04 has no room for them.
        val start = (nowMin - 5).coerceAtLeast(0)
        prefs().edit().apply {
            for (i in 0..4) {
                val m = start + i
                putString("prayer_24_$i", String.format("%02d:%02d", m / 60, m % 60))
                putString("prayer_12_$i", WidgetData.to12h(String.format("%02d:%02d", m / 60, m % 60)))
            }
        }.apply()
        if (start + 4 >= nowMin) return
        assertEquals(0, WidgetData.nextPrayerIndex(app))
        val info = WidgetData.nextPrayerInfo(app)!!
        assertEquals("الفجر", info.name)
        assertEquals(start + 24 * 60 - nowMin, info.remainingMinutes)
    }

    @Test
    fun hijriOffsetIsClampedToOneDayAndShiftsTheDate() {
        WidgetData.setHijriOffsetDays(app, 5)
        assertEquals(1, WidgetData.hijriOffsetDays(app))
        assertEquals("+1 يوم", WidgetData.hijriOffsetLabel(app))
        val tomorrow = IslamicCalendar().apply {
            calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA
            timeInMillis = System.currentTimeMillis() + 86_400_000L
        }
        assertTrue(WidgetData.hijriText(app).startsWith("${tomorrow.get(Calendar.DAY_OF_MONTH)} "))
        WidgetData.setHijriOffsetDays(app, -3)
        assertEquals(-1, WidgetData.hijriOffsetDays(app))
    }

    @Test
    fun egyptianLeaguePageIsParsedIntoStatesAndScores() {
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        FootballStandIn.clear()
        FootballStandIn.register(FootballStandIn.EGYPT, today, Fixture("الأهلي", "الزمالك", "20:00"))
        FootballStandIn.register(FootballStandIn.EGYPT, today, Fixture("بيراميدز", "إنبي", "17:00", "in", "1", "1", "63'"))
        FootballStandIn.register(FootballStandIn.EGYPT, today, Fixture("سموحة", "الجونة", "15:00", "post", "0", "2"))
        val list = WidgetData.fetchYallaKoraMatches(app)
        assertEquals(listOf("pre", "in", "post"), list.map { it.state })
        assertNull(list[0].homeScore)
        assertEquals("63'", list[1].clock)
        assertEquals("2", list[2].awayScore)
        val kickoff = Calendar.getInstance().apply { timeInMillis = list[0].startMillis }
        assertEquals(20, kickoff.get(Calendar.HOUR_OF_DAY))
        assertTrue(list.all { it.leagueKey == "yk.egy" && it.homeLogo.endsWith(".png") })
    }

    @Test
    fun updateCheckerFailsOnBadDescriptors() {
        fun check(json: String?): UpdateChecker.Result {
            UpdateStandIn.versionJson = json
            var result: UpdateChecker.Result? = null
            val done = CountDownLatch(1)
            UpdateChecker.check(app) { result = it; done.countDown() }
            assertTrue(done.await(10, TimeUnit.SECONDS))
            return result!!
        }
        assertSame(UpdateChecker.Result.Failed, check(null))
        assertSame(UpdateChecker.Result.Failed, check("""{"versionCode":0,"apkUrl":"https://updates.example/a.apk"}"""))
        assertSame(UpdateChecker.Result.Failed, check("""{"versionCode":9,"apkUrl":"http://updates.example/a.apk"}"""))
        assertSame(UpdateChecker.Result.Failed, check("""{"versionCode":"""))
    }

    @Test
    fun storedMatchesAreOrderedFavouriteWithProThenLiveUpcomingFinishedByStart() {
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        FootballStandIn.clear()
        for (f in listOf(Fixture("A", "x", "13:00", "post", "1", "0"), Fixture("B", "x", "22:00"),
                Fixture("C", "x", "18:30", "in", "0", "0", "12'"), Fixture("D", "x", "19:00"),
                Fixture("E", "x", "16:00", "post", "2", "2"))) FootballStandIn.register("ger.1", today, f)
        FootballStandIn.register(FootballStandIn.EGYPT, today, Fixture("الأهلي", "الزمالك", "14:00", "post", "3", "0"))
        WidgetData.setFavEgypt(app, "الأهلي")
        fetch(force = true)
        assertEquals(listOf("C", "D", "B", "E", "الأهلي", "A"), WidgetData.matches(app).map { it.home })
        LicenseManager.billing = PaidBilling()
        assertEquals(listOf("الأهلي", "C", "D", "B", "E", "A"), WidgetData.matches(app).map { it.home })
    }
}
