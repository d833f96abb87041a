/*
 * Supplies the horizon widget's fixed settings to BaseNewWidgetProvider as overridden properties:
 * layout, background, base size in dp, clock sizing and base text sizes per view. fill writes live
 * content into the RemoteViews through NewWidgetCommon and WidgetData, and builds the date line
 * and focus bar text itself. fallbackTexts builds view-id and text pairs from flipFallback plus
 * this widget's own date, weather and focus-bar lines.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import java.util.Date

/**
 * Horizon design widget: flip clock, weekday and dates, weather, battery,
 * next-prayer focus bar and prayer tiles.
 */
class HorizonWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey get() = "horizon"
    override val layoutRes get() = R.layout.widget_design_horizon
    override val needsMinuteTick get() = true
    override val rootBgRes get() = R.drawable.bg_design_horizon
    override val baseWidthDp get() = 250
    override val baseHeightDp get() = 220
    override val digitBaseSp get() = 46f
    override val clockFixedDp get() = 169f
    override val clockTotalWeight get() = 6f
    /**
     * Each view id is paired with its base text size in sp; the five prayer rows use suffixes 0 to
     * 4, the same range the focus bar accepts as a next-prayer index.
     */
    override val sizes = listOf(
        R.id.flip_colon to 28f,
        R.id.flip_ampm to 14f,
        R.id.widget_weekday to 13f,
        R.id.widget_hijri_date to 10f,
        R.id.widget_temp to 28f,
        R.id.widget_cond to 10f,
        R.id.widget_battery_pct to 11f,
        R.id.widget_focus_bar to 12f,
        R.id.p_name_0 to 9f, R.id.p_name_1 to 9f, R.id.p_name_2 to 9f,
        R.id.p_name_3 to 9f, R.id.p_name_4 to 9f,
        R.id.p_time_0 to 11f, R.id.p_time_1 to 11f, R.id.p_time_2 to 11f,
        R.id.p_time_3 to 11f, R.id.p_time_4 to 11f
    )
    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillFlip(views, context, appWidgetId)
        val now = Date()
        views.setTextViewText(R.id.widget_weekday, WidgetData.arabicWeekday(now))
        views.setTextViewText(
            R.id.widget_hijri_date,
            "${WidgetData.hijriText(context)} • ${WidgetData.arabicGregorianDate(now)}"
        )
        NewWidgetCommon.fillWeatherRich(context, views)
        NewWidgetCommon.fillBatteryInline(context, views, Color.WHITE, Color.parseColor("#F5C451"))
        // Focus bar: the next prayer and its time, or the prayer-times heading with the city name
        val names = WidgetData.prayerNames()
        val times = WidgetData.prayerTimes12(context)
        val idx = WidgetData.nextPrayerIndex(context)
        // Only an index from 0 to 4 is used to read names and times, so an out-of-range value such
        // as -1 shows the city heading instead of failing.
        val line = if (idx in 0..4)
            "الصلاة القادمة: ${names[idx]} ${times[idx]}"
        else
            "مواقيت الصلاة • ${WidgetData.selectedCity(context).nameAr}"
        views.setTextViewText(R.id.widget_focus_bar, line)
        // Prayer cards
        NewWidgetCommon.fillPrayerTiles(
            context, views,
            Color.parseColor("#F5C451"),
            Color.WHITE,
            R.drawable.bg_prayer_tile_active,
            R.drawable.bg_prayer_tile
        )
    }
    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val now = Date()
        val weather = WidgetData.weather(context)
        val out = flipFallback(context).toMutableList()
        // The inherited date entry is removed first, so the list holds one entry for that view
        // rather than two.
        out.removeAll { it.first == R.id.widget_hijri_date }
        out.add(R.id.widget_hijri_date to
            "${WidgetData.hijriText(context)} • ${WidgetData.arabicGregorianDate(now)}")
        // A null temperature becomes a dash; a temperature of 23 becomes 23°.
        out.add(R.id.widget_temp to (weather.temp?.let { "$it°" } ?: "—"))
        out.add(R.id.widget_cond to weather.cond)
        out.add(R.id.widget_focus_bar to "مواقيت الصلاة • ${WidgetData.selectedCity(context).nameAr}")
        return out
    }
}
