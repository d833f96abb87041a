/*
 * Combines a flip clock, weekday and Hijri date, weather with a range, a battery line, a
 * next-prayer spotlight without a countdown, and five prayer tiles. Unlike the digital variants,
 * it overrides digitBaseSp, clockFixedDp and clockTotalWeight. Among the clock views, its sizes
 * list holds only flip_colon and flip_ampm.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

// ─── الزمرد — ساعة فلِپ + طقس + بطارية + بلاطات الصلوات ────────────────────
class EmeraldWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "emerald"
    override val layoutRes = R.layout.widget_pro_emerald
    override val needsMinuteTick = true
    override val rootBgRes: Int? = R.drawable.bg_pro_emerald

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        // fillFlip is the only helper in this provider that receives appWidgetId.
        NewWidgetCommon.fillFlip(views, context, appWidgetId)
        NewWidgetCommon.fillWeekdayHijri(context, views, includeGregorian = true)
        NewWidgetCommon.fillWeatherWithRange(context, views)
        NewWidgetCommon.fillBatteryInline(context, views, chargingColor = Color.parseColor("#ECFDF5"), pctColor = Color.parseColor("#E8C56B"), iconTint = Color.parseColor("#E8C56B"))
        NewWidgetCommon.fillNextPrayerSpotlight(context, views)
        NewWidgetCommon.fillPrayerTiles(
            context, views, Color.parseColor("#F5D47A"), Color.parseColor("#ECFDF5"),
            R.drawable.bg_pro_emerald_tile_active, R.drawable.bg_pro_emerald_tile
        )
    }

    override val sizes = listOf(
        R.id.flip_colon to 26f, R.id.flip_ampm to 13f,
        R.id.widget_weekday to 12f, R.id.widget_hijri_date to 11f,
        R.id.widget_date to 10f,
        R.id.widget_temp to 22f, R.id.widget_cond to 10f, R.id.widget_temp_range to 10f,
        R.id.widget_battery_pct to 11f, R.id.widget_next_prayer_name to 12f,
        R.id.widget_next_prayer_countdown to 11f,
        R.id.p_name_0 to 9f, R.id.p_name_1 to 9f, R.id.p_name_2 to 9f, R.id.p_name_3 to 9f, R.id.p_name_4 to 9f,
        R.id.p_time_0 to 11f, R.id.p_time_1 to 11f, R.id.p_time_2 to 11f, R.id.p_time_3 to 11f, R.id.p_time_4 to 11f
    )

    override val baseWidthDp = 250
    override val baseHeightDp = 220
    override val digitBaseSp = 44f
    override val clockFixedDp = 166f
    /**
     * These values (44f, 166f, 6f) differ from the plain flip widgets' 46f, 38f and 5f, so
     * changing one set leaves the other unaffected.
     */
    override val clockTotalWeight = 6f
    /**
     * In Kotlin, List plus Pair appends one element, so the Gregorian date entry follows whatever
     * flipFallback returns. This gives widget_date a fallback text alongside its size entry.
     */
    override fun fallbackTexts(context: Context) = flipFallback(context) +
        (R.id.widget_date to WidgetData.arabicGregorianDate())
}
