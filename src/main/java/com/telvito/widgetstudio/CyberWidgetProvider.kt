/*
 * Draws a large digital clock, weekday and Hijri date, weather with a temperature range and city,
 * a battery line, a next-prayer spotlight with a countdown, and five prayer tiles, all by
 * delegating to NewWidgetCommon in a single fill pass. The sizes list covers the clock, weather,
 * battery and spotlight views plus the ten tile name and time views. fallbackTexts reuses
 * proDigitalFallback rather than building its own list.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

// ─── سايبر — ساعة رقمية + طقس + بطارية + بلاطات الصلوات ────────────────────
class CyberWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "cyber"
    override val layoutRes = R.layout.widget_pro_cyber
    override val needsMinuteTick = true
    override val rootBgRes: Int? = R.drawable.bg_pro_cyber

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        // رقمي + طقس مع نطاق الحرارة + بطارية + شريط 5 صلوات
        NewWidgetCommon.fillDigitalClock(views)
        // The third argument is includeGregorian; here it is true, unlike Crescent's false.
        NewWidgetCommon.fillWeekdayHijri(context, views, true)
        NewWidgetCommon.fillWeatherWithRange(context, views, includeCity = true)
        NewWidgetCommon.fillBatteryInline(context, views, chargingColor = Color.parseColor("#2DD4BF"), pctColor = Color.parseColor("#FF6B4A"), iconTint = Color.parseColor("#2DD4BF"))
        NewWidgetCommon.fillNextPrayerSpotlight(context, views)
        NewWidgetCommon.fillPrayerTiles(
            context, views, Color.parseColor("#FF6B4A"), Color.parseColor("#E2E8F0"),
            R.drawable.bg_pro_cyber_tile_active, R.drawable.bg_pro_cyber_tile
        )
    }

    /**
     * p_name_0..4 and p_time_0..4 are the five tiles' texts: names get 9f and times 11f, the same
     * values as in Emerald.
     */
    override val sizes = listOf(
        R.id.widget_clock_hours to 46f, R.id.widget_clock_colon to 38f, R.id.widget_clock_minutes to 46f,
        R.id.widget_clock_ampm to 13f, R.id.widget_weekday to 13f, R.id.widget_hijri_date to 11f,
        R.id.widget_date to 10f, R.id.widget_temp to 15f, R.id.widget_cond to 10f,
        R.id.widget_temp_range to 10f, R.id.widget_city to 10f, R.id.widget_battery_pct to 11f,
        R.id.widget_next_prayer_name to 12f, R.id.widget_next_prayer_countdown to 11f,
        R.id.p_name_0 to 9f, R.id.p_name_1 to 9f, R.id.p_name_2 to 9f, R.id.p_name_3 to 9f, R.id.p_name_4 to 9f,
        R.id.p_time_0 to 11f, R.id.p_time_1 to 11f, R.id.p_time_2 to 11f, R.id.p_time_3 to 11f, R.id.p_time_4 to 11f
    )

    override val baseWidthDp = 250
    /**
     * This is twice the base height of Crescent and the flip widgets, matching the extra tile row.
     */
    override val baseHeightDp = 220
    override fun fallbackTexts(context: Context) = proDigitalFallback(context)
}
