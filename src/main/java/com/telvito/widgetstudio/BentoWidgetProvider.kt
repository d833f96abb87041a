/*
 * Bento widget that combines a flip clock, weekday and Hijri date, weather, inline battery and
 * five prayer tiles in one layout over its own root background. It needs the minute tick to keep
 * the clock current. Its fallback keeps the flip clock texts and adds the Gregorian date and
 * weather.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

import java.util.Date

class BentoWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "bento"
    override val layoutRes = R.layout.widget_design_bento
    override val needsMinuteTick = true
    override val rootBgRes: Int = R.drawable.bg_design_bento
    override val sizes: List<Pair<Int, Float>> = listOf(
        R.id.flip_colon to 28f, R.id.flip_ampm to 14f,
        R.id.widget_weekday to 15f,
        R.id.widget_hijri_date to 11f, R.id.widget_date to 11f,
        R.id.widget_temp to 30f, R.id.widget_cond to 11f,
        R.id.widget_battery_pct to 12f, R.id.p_name_0 to 9f,
        R.id.p_name_1 to 9f, R.id.p_name_2 to 9f,
        R.id.p_name_3 to 9f, R.id.p_name_4 to 9f,
        R.id.p_time_0 to 11f, R.id.p_time_1 to 11f,
        R.id.p_time_2 to 11f, R.id.p_time_3 to 11f,
        R.id.p_time_4 to 11f
    )
    /**
     * Clock digits start at 46 sp; clockFixedDp and clockTotalWeight are passed with this value to
     * NewWidgetCommon.applyDigitSizes.
     */
    override val digitBaseSp: Float = 46f
    override val clockFixedDp = 160f
    override val clockTotalWeight = 6f
    override val baseWidthDp = 250
    override val baseHeightDp = 220

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillFlip(views, context, appWidgetId)
        NewWidgetCommon.fillWeekdayHijri(context, views, true)
        NewWidgetCommon.fillWeatherRich(context, views)
        NewWidgetCommon.fillBatteryInline(context, views, Color.WHITE,
            Color.parseColor("#D4AF37"))
        // The active prayer tile uses the bento-specific background and the other tiles use the
        // shared tile drawable.
        NewWidgetCommon.fillPrayerTiles(context, views, Color.parseColor("#D4AF37"),
            Color.WHITE,
            R.drawable.bg_prayer_tile_active_bento, R.drawable.bg_prayer_tile)
    }

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val now = Date()
        val w = WidgetData.weather(context)
        // A missing temperature shows a dash instead of a degree value; flipFallback supplies the
        // clock texts.
        return flipFallback(context) + listOf(
            R.id.widget_date to WidgetData.arabicGregorianDate(now),
            R.id.widget_temp to (w.temp?.let { "$it°" } ?: "—"),
            R.id.widget_cond to w.cond
        )
    }
}
