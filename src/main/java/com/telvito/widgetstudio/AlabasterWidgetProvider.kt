/*
 * Sets up a widget variant that shows a flip-style clock, the weekday and Hijri captions, rich
 * weather, an inline battery bar and prayer tiles, all drawn by NewWidgetCommon helpers. Its
 * overridden properties configure BaseNewWidgetProvider. fill paints the live content with fixed
 * colors and tile drawables. fallbackTexts supplies plain strings for the clock, date and weather
 * views.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import java.util.Date

class AlabasterWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "alabaster"
    override val layoutRes = R.layout.widget_design_alabaster
    override val needsMinuteTick = true
    override val rootBgRes = R.drawable.bg_design_alabaster
    /**
     * Each pair maps a view id to a base size, and the p_name and p_time ids 0 to 4 match the
     * tiles that fillPrayerTiles fills.
     */
    override val sizes = listOf(
        R.id.flip_colon to 26f,
        R.id.flip_ampm to 14f,
        R.id.widget_weekday to 17f,
        R.id.widget_hijri_date to 12f,
        R.id.widget_date to 12f,
        R.id.widget_temp to 24f,
        R.id.widget_cond to 11f,
        R.id.widget_battery_pct to 12f,
        R.id.p_name_0 to 10f, R.id.p_name_1 to 10f, R.id.p_name_2 to 10f,
        R.id.p_name_3 to 10f, R.id.p_name_4 to 10f,
        R.id.p_time_0 to 11f, R.id.p_time_1 to 11f, R.id.p_time_2 to 11f,
        R.id.p_time_3 to 11f, R.id.p_time_4 to 11f
    )
    override val digitBaseSp = 40f
    override val clockFixedDp = 150f
    override val clockTotalWeight = 6f
    override val baseWidthDp = 250
    override val baseHeightDp = 220
    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillFlip(views, context, appWidgetId)
        NewWidgetCommon.fillWeekdayHijri(context, views, true)
        NewWidgetCommon.fillWeatherRich(context, views)
        NewWidgetCommon.fillBatteryInline(context, views,
            chargingColor = Color.parseColor("#B08D3C"),
            pctColor = Color.parseColor("#1A1C26"))
        NewWidgetCommon.fillPrayerTiles(context, views,
            accentColor = Color.parseColor("#B08D3C"), normalColor = Color.parseColor("#1A1C26"),
            activeBgRes = R.drawable.bg_prayer_tile_active_bronze,
            normalBgRes = R.drawable.bg_prayer_tile_light)
    }
    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val now = Date(); val wx = WidgetData.weather(context)
        // The list is joined with +, so the flip entries come first and then single pairs follow.
        // A null temperature shows an em dash; otherwise, for example, 23 becomes "23°".
        return flipFallback(context) +
            (R.id.widget_date to WidgetData.arabicGregorianDate(now)) +
            (R.id.widget_temp to (wx.temp?.let { "$it°" } ?: "—")) +
            (R.id.widget_cond to wx.cond)
    }
}
