/*
 * Builds the plain-text fallback content for the flip-clock and pro digital widgets as lists
 * pairing a view id with the string it should show. Both builders share nowPair for the 12-hour
 * hour, minute and AM/PM mark, then add date, weather and battery text from WidgetData.
 * PRO_DIGITAL_SIZES pairs each pro digital view id with a base text size in sp, the same shape as
 * the per-template size lists that get multiplied by a scale factor.
 */
package com.telvito.widgetstudio

import android.content.Context
import java.util.Calendar
import java.util.Date
import java.util.Locale

internal val PRO_DIGITAL_SIZES = listOf(
    R.id.widget_clock_hours to 44f,
    R.id.widget_clock_colon to 36f,
    R.id.widget_clock_minutes to 44f,
    R.id.widget_clock_ampm to 13f,
    R.id.widget_weekday to 13f,
    R.id.widget_hijri_date to 11f,
    R.id.widget_date to 11f,
    R.id.widget_temp to 22f,
    R.id.widget_cond to 10f,
    R.id.widget_temp_range to 10f,
    R.id.widget_battery_pct to 11f,
    R.id.widget_next_prayer_name to 12f,
    R.id.widget_next_prayer_countdown to 11f,
    R.id.p_name_0 to 9f, R.id.p_name_1 to 9f, R.id.p_name_2 to 9f,
    R.id.p_name_3 to 9f, R.id.p_name_4 to 9f,
    R.id.p_time_0 to 11f, R.id.p_time_1 to 11f, R.id.p_time_2 to 11f,
    R.id.p_time_3 to 11f, R.id.p_time_4 to 11f
)

// Current 12-hour hour, minute and Arabic AM/PM mark.
internal fun nowPair(): Triple<String, String, String> {
    val c = Calendar.getInstance()
    val h24 = c.get(Calendar.HOUR_OF_DAY)
    // Maps the 24-hour value onto 1..12: hour 0 becomes 12, 13 becomes 1, and 12 stays 12.
    val h = (h24 % 12).let { if (it == 0) 12 else it }
    return Triple(
        String.format(Locale.US, "%02d", h),
        String.format(Locale.US, "%02d", c.get(Calendar.MINUTE)),
        if (h24 >= 12) "م" else "ص"
    )
}

/**
 * Every flip half (top and bottom) and both the a and b copies of hours and minutes get the same
 * digits, so whichever copy the layout shows is current.
 */
internal fun flipFallback(context: Context): List<Pair<Int, String>> {
    val (hours, minutes, ampm) = nowPair()
    // One Date is shared so the weekday is computed from the same instant as the clock parts.
    val now = Date()
    val bat = WidgetData.battery(context)
    return listOf(
        R.id.flip_hours_top_a to hours, R.id.flip_hours_bot_a to hours,
        R.id.flip_hours_top_b to hours, R.id.flip_hours_bot_b to hours,
        R.id.flip_minutes_top_a to minutes, R.id.flip_minutes_bot_a to minutes,
        R.id.flip_minutes_top_b to minutes, R.id.flip_minutes_bot_b to minutes,
        R.id.flip_colon to ":",
        R.id.flip_ampm to ampm,
        R.id.widget_weekday to WidgetData.arabicWeekday(now),
        R.id.widget_hijri_date to WidgetData.hijriText(context),
        R.id.widget_battery_pct to "${bat.level}%"
    )
}

internal fun proDigitalFallback(context: Context): List<Pair<Int, String>> {
    val (hours, minutes, ampm) = nowPair()
    // A missing temperature shows as a dash rather than a bare degree sign.
    val w = WidgetData.weather(context)
    val bat = WidgetData.battery(context)
    return listOf(
        R.id.widget_clock_hours to hours,
        R.id.widget_clock_colon to ":",
        R.id.widget_clock_minutes to minutes,
        R.id.widget_clock_ampm to ampm,
        R.id.widget_weekday to WidgetData.arabicWeekday(),
        R.id.widget_hijri_date to WidgetData.hijriText(context),
        R.id.widget_date to WidgetData.arabicGregorianDate(),
        R.id.widget_temp to (w.temp?.let { "$it°" } ?: "—"),
        R.id.widget_cond to w.cond,
        R.id.widget_battery_pct to "${bat.level}%"
    )
}
