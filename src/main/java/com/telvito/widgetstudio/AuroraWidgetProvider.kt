/*
 * Sets up a pro widget variant with a split hours, colon and minutes digital clock, weekday and
 * Hijri captions, weather with a temperature range, a battery bar, a next-prayer spotlight and
 * prayer tiles. It overrides no clock sizing values, unlike the flip designs. Its fallback strings
 * come from the shared pro digital helper.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

class AuroraWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "aurora"
    override val layoutRes = R.layout.widget_pro_aurora
    override val needsMinuteTick = true
    override val rootBgRes = R.drawable.bg_pro_aurora
    /**
     * Pairs each view id with a base size. These ids must exist in widget_pro_aurora, including
     * the range and spotlight views that the fill calls write to.
     */
    override val sizes = listOf(
        R.id.widget_clock_hours to 40f, R.id.widget_clock_colon to 34f, R.id.widget_clock_minutes to 40f,
        R.id.widget_clock_ampm to 12f,
        R.id.widget_weekday to 12f, R.id.widget_hijri_date to 11f, R.id.widget_date to 11f,
        R.id.widget_temp to 22f, R.id.widget_cond to 10f,
        R.id.widget_temp_range to 9f,
        R.id.widget_battery_pct to 11f,
        R.id.widget_next_prayer_name to 11f, R.id.widget_next_prayer_countdown to 11f,
        R.id.p_name_0 to 9f, R.id.p_name_1 to 9f, R.id.p_name_2 to 9f,
        R.id.p_name_3 to 9f, R.id.p_name_4 to 9f,
        R.id.p_time_0 to 11f, R.id.p_time_1 to 11f, R.id.p_time_2 to 11f,
        R.id.p_time_3 to 11f, R.id.p_time_4 to 11f
    )
    override val baseWidthDp = 250
    override val baseHeightDp = 220
    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillDigitalClock(views)
        NewWidgetCommon.fillWeekdayHijri(context, views, true)
        NewWidgetCommon.fillWeatherWithRange(context, views)
        NewWidgetCommon.fillBatteryInline(context, views,
            chargingColor = Color.parseColor("#34D399"),
            pctColor = Color.parseColor("#38BDF8"))
        NewWidgetCommon.fillNextPrayerSpotlight(context, views)
        NewWidgetCommon.fillPrayerTiles(context, views,
            accentColor = Color.parseColor("#38BDF8"), normalColor = Color.parseColor("#F1F5F9"),
            activeBgRes = R.drawable.bg_pro_aurora_tile_active,
            normalBgRes = R.drawable.bg_pro_aurora_tile)
    }
    /**
     * Delegates entirely to proDigitalFallback, so the fallback texts follow whatever ids and
     * strings that helper produces.
     */
    override fun fallbackTexts(context: Context) = proDigitalFallback(context)
}
