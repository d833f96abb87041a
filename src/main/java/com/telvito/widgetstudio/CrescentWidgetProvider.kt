/*
 * Renders a digital clock, weekday, weather, battery and the next prayer with a progress ring by
 * calling shared NewWidgetCommon helpers, then writing the prayer views directly. The base
 * provider reads the overridden key, layout, sizes and base dimensions. fill writes live data,
 * while fallbackTexts builds plain clock, weekday, Hijri and battery strings locally from
 * Calendar.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Locale

// ─── الهلال — ساعة رقمية + الصلاة القادمة مع حلقة التقدم ───────────────────
class CrescentWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "crescent"
    override val layoutRes = R.layout.widget_pro_crescent
    override val needsMinuteTick = true
    override val rootBgRes: Int? = R.drawable.bg_crescent

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillDigitalClock(views)
        NewWidgetCommon.fillWeekdayHijri(context, views, false)
        NewWidgetCommon.fillWeatherCore(context, views)
        // pctColor and iconTint are the same value, so the percentage and the icon share one
        // accent.
        NewWidgetCommon.fillBatteryInline(context, views, Color.parseColor("#FFC857"), Color.WHITE, Color.parseColor("#FFC857"))

        val pi = WidgetData.nextPrayerInfo(context)
        // When nextPrayerInfo returns null, every prayer view still gets a placeholder and the
        // ring is set to 0, so no view is left without a value.
        if (pi != null) {
            views.setTextViewText(R.id.cr_name, pi.name)
            views.setTextViewText(R.id.cr_time, pi.time12)
            views.setTextViewText(R.id.cr_remain, pi.remainingText)
            // The maximum is fixed at 100, so progressPct is read as a percentage; the final false
            // keeps the ring determinate.
            views.setProgressBar(R.id.cr_ring, 100, pi.progressPct, false)
        } else {
            views.setTextViewText(R.id.cr_name, "الصلاة")
            views.setTextViewText(R.id.cr_time, "—")
            views.setTextViewText(R.id.cr_remain, "—")
            views.setProgressBar(R.id.cr_ring, 100, 0, false)
        }
    }

    override val sizes = listOf(
        R.id.widget_clock_hours to 34f, R.id.widget_clock_colon to 28f,
        R.id.widget_clock_minutes to 34f, R.id.widget_clock_ampm to 11f,
        R.id.widget_weekday to 12f, R.id.widget_hijri_date to 10f, R.id.widget_temp to 12f,
        R.id.widget_battery_pct to 11f,
        R.id.cr_name to 14f, R.id.cr_time to 10f, R.id.cr_remain to 11f
    )

    override val baseWidthDp = 250
    override val baseHeightDp = 110

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val c = Calendar.getInstance()
        val h = c.get(Calendar.HOUR_OF_DAY)
        // Converts to 12-hour form: hour 0 gives 12, hour 13 gives 1, and hour 12 gives 12 because
        // 12 % 12 is 0.
        val h12 = (h % 12).let { if (it == 0) 12 else it }
        val m = c.get(Calendar.MINUTE)
        val bat = WidgetData.battery(context)
        // Locale.US keeps the padded digits ASCII whatever the device locale, so minute 5 becomes
        // "05". The AM/PM marker switches at hour 12.
        return listOf(
            R.id.widget_clock_hours to String.format(Locale.US, "%02d", h12),
            R.id.widget_clock_colon to ":",
            R.id.widget_clock_minutes to String.format(Locale.US, "%02d", m),
            R.id.widget_clock_ampm to if (h >= 12) "م" else "ص",
            R.id.widget_weekday to WidgetData.arabicWeekday(),
            R.id.widget_hijri_date to WidgetData.hijriText(context),
            R.id.widget_battery_pct to "${bat.level}%"
        )
    }
}
