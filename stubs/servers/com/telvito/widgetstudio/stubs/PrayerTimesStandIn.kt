/*
 * Stand-in for api.aladhan.com's timingsByCity: today's five prayer times for the asked Egyptian
 * city, computed with the Adhan library's Egyptian General Authority method (method 5), and
 * today's Umm al-Qura Hijri date from java.time's HijrahDate.
 */
package com.telvito.widgetstudio.stubs

import com.batoulapps.adhan.CalculationMethod
import com.batoulapps.adhan.Coordinates
import com.batoulapps.adhan.PrayerTimes
import com.batoulapps.adhan.data.DateComponents
import com.telvito.widgetstudio.WidgetData
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.chrono.HijrahDate
import java.time.temporal.ChronoField
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object PrayerTimesStandIn {

    private val CAIRO = ZoneId.of("Africa/Cairo")

    private val HIJRI_MONTHS = listOf(
        "مُحَرَّم", "صَفَر", "رَبيع الأوَّل", "رَبيع الثاني", "جُمادى الأولى", "جُمادى الآخرة",
        "رَجَب", "شَعْبان", "رَمَضان", "شَوّال", "ذوالقعدة", "ذوالحجة"
    )

    fun answer(path: String, query: Map<String, String>): StandIns.Reply? {
        // Any method other than 5 gets null here, and so a 404, while the aladhan API computes
        // times with whichever method number is asked.
        if (path != "/v1/timingsByCity" || query["method"] != "5") return null
        val city = WidgetData.CITIES.firstOrNull { it.apiCity.equals(query["city"], true) } ?: return null
        val today = LocalDate.now(CAIRO)
        val times = PrayerTimes(Coordinates(city.lat, city.lon),
            DateComponents(today.year, today.monthValue, today.dayOfMonth),
            CalculationMethod.EGYPTIAN.parameters)
        val fmt = SimpleDateFormat("HH:mm", Locale.US).apply { timeZone = TimeZone.getTimeZone(CAIRO) }
        val hijri = HijrahDate.from(today)
        val month = hijri.get(ChronoField.MONTH_OF_YEAR)
        val data = JSONObject()
            .put("timings", JSONObject()
                .put("Fajr", fmt.format(times.fajr)).put("Sunrise", fmt.format(times.sunrise))
                .put("Dhuhr", fmt.format(times.dhuhr)).put("Asr", fmt.format(times.asr))
                .put("Maghrib", fmt.format(times.maghrib)).put("Isha", fmt.format(times.isha)))
            .put("date", JSONObject().put("hijri", JSONObject()
                .put("day", String.format(Locale.US, "%02d", hijri.get(ChronoField.DAY_OF_MONTH)))
                .put("month", JSONObject().put("number", month).put("ar", HIJRI_MONTHS[month - 1]))
                .put("year", hijri.get(ChronoField.YEAR).toString())))
        return StandIns.json(JSONObject().put("code", 200).put("data", data).toString())
    }
}
