/*
 * Renders every instance of the glass widget from a template chosen and remembered per widget id,
 * filling its views according to the template kind. Pro users also get a saved background colour
 * and a font scale, read from the shared "glass_widget" preferences. Each render attaches a tap
 * action that opens MainActivity. Rendering degrades in layers: update tries the template-driven
 * updateFancy first, falls back to the fixed widget_glass layout in updateFallback, and onUpdate
 * catches once more so one failing widget does not stop the others.
 */
package com.telvito.widgetstudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Date
import java.util.Locale

class GlassWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        // Called once per update broadcast, before the loop, so all widgets in this batch read the
        // same cached data.
        WidgetData.fetchIfStale(context)
        for (id in ids) {
            try {
                update(context, manager, id)
            } catch (e: Exception) {
                // A second failure is swallowed so the remaining ids in the batch are still drawn.
                try { updateFallback(context, manager, id) } catch (e2: Exception) { /* give up safely */ }
            }
        }
    }

    companion object {
        /**
         * Resolves in order: the template already saved for this widget id, then a one-shot
         * pending template, then the selected template, defaulting to "classic". The result is
         * written back under the widget's own key, so later calls keep returning it even if the
         * selection changes. For example, with no saved entry and pending "prayer", the widget is
         * stored as "prayer" and the pending key is removed, so the next new widget uses the
         * selected template instead.
         */
        fun templateFor(context: Context, widgetId: Int): WidgetTemplates.Template {
            val prefs = context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)
            val saved = prefs.getString("template_$widgetId", null)
            if (saved != null) return WidgetTemplates.byId(saved)
            val pending = prefs.getString("pending_template", null)
            val selected = prefs.getString("selected_template", "classic") ?: "classic"
            val id = pending ?: selected
            return WidgetTemplates.byId(id).also {
                // Storing the resolved id and clearing the pending key happen in one apply, so the
                // pending choice is consumed by exactly one widget.
                prefs.edit().putString("template_$widgetId", it.id).also { e ->
                    if (pending != null) e.remove("pending_template")
                }.apply()
            }
        }

        /**
         * Indexes line up with backgrounds: the colour at position i selects the drawable at
         * position i, so both lists must keep the same order and length.
         */
        internal val colors = listOf(
            "#242638", "#172B3A", "#30233D", "#18352F", "#3A2924",
            "#111111", "#000000", "#00000000"
        )
        private val backgrounds = intArrayOf(
            R.drawable.widget_glass_c0,
            R.drawable.widget_glass_c1,
            R.drawable.widget_glass_c2,
            R.drawable.widget_glass_c3,
            R.drawable.widget_glass_c4,
            R.drawable.widget_glass_c5,
            R.drawable.widget_glass_amoled,
            R.drawable.widget_glass_transparent
        )

        /**
         * updateFancy failures, including a bad template or layout, fall back to the fixed layout
         * for this widget.
         */
        fun update(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
            try {
                updateFancy(context, manager, appWidgetId)
            } catch (e: Exception) {
                updateFallback(context, manager, appWidgetId)
            }
        }

        /** Formats [now] as a 12-hour time with an Arabic AM/PM mark */
        fun time12(now: Date): String {
            // Example: 13:05 gives "01:05 م" and 00:30 gives "12:30 ص"; Locale.US keeps the digits
            // Western.
            val c = Calendar.getInstance(); c.time = now
            val h24 = c.get(Calendar.HOUR_OF_DAY)
            val h12 = (h24 % 12).let { if (it == 0) 12 else it }
            val m = c.get(Calendar.MINUTE)
            val mark = if (h24 >= 12) "م" else "ص"
            return String.format(Locale.US, "%02d:%02d %s", h12, m, mark)
        }

        private fun fillClock(context: Context, v: RemoteViews, showDate: Boolean,
                              tmpl: WidgetTemplates.Template) {
            val now = Date()
            // Templates without a digital time leave widget_time untouched; the date text is
            // always set but only shown when showDate is true.
            if (tmpl.hasDigitalTime) v.setTextViewText(R.id.widget_time, time12(now))
            v.setTextViewText(R.id.widget_date, WidgetData.arabicShortDate(now))
            v.setViewVisibility(R.id.widget_date, if (showDate) View.VISIBLE else View.GONE)
        }

        private fun fillPrayer(context: Context, v: RemoteViews) {
            val times = WidgetData.prayerTimes12(context)
            val next = WidgetData.nextPrayerIndex(context)
            val names = intArrayOf(R.id.p_name_0, R.id.p_name_1, R.id.p_name_2, R.id.p_name_3, R.id.p_name_4)
            val vals = intArrayOf(R.id.p_time_0, R.id.p_time_1, R.id.p_time_2, R.id.p_time_3, R.id.p_time_4)
            // Assumes times holds at least five entries; the slot equal to next gets the highlight
            // colour on both its name and time, and if next is outside 0..4 every slot stays
            // white.
            for (i in 0..4) {
                v.setTextViewText(vals[i], times[i])
                val color = Color.parseColor(if (i == next) "#7EF0D4" else "#FFFFFFFF")
                v.setTextColor(names[i], color)
                v.setTextColor(vals[i], color)
            }
        }

        private fun fillBattery(context: Context, v: RemoteViews, withStatus: Boolean) {
            val b = WidgetData.battery(context)
            v.setTextViewText(R.id.widget_battery_pct, "${b.level}%")
            // Calls setProgress on the bar view remotely, passing the battery level directly as
            // the progress value.
            v.setInt(R.id.widget_battery_bar, "setProgress", b.level)
            if (withStatus) {
                v.setTextViewText(R.id.widget_battery_status, if (b.charging) "يشحن الآن" else "على البطارية")
            }
        }

        private fun fillHijri(context: Context, v: RemoteViews, now: Date) {
            v.setTextViewText(R.id.widget_weekday, WidgetData.arabicWeekday(now))
            v.setTextViewText(R.id.widget_date, WidgetData.arabicGregorianDate(now))
            v.setTextViewText(R.id.widget_hijri_date, WidgetData.hijriText(context))
        }

        /**
         * Always uses the widget_glass layout and the first background, whatever template is
         * stored. The scale applies to base sizes 34 and 13 sp, so a widget_size of 1.5 gives 51
         * and 19.5 sp.
         */
        private fun updateFallback(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val views = RemoteViews(context.packageName, R.layout.widget_glass)
            val now = Date()
            views.setTextViewText(R.id.widget_time, time12(now))
            views.setTextViewText(R.id.widget_date, WidgetData.arabicShortDate(now))
            val widgetScale = if (LicenseManager.isPro(context)) {
                context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE).getFloat("widget_size", 1f)
            } else 1f
            try {
                if (widgetScale != 1f) {
                    views.setTextViewTextSize(R.id.widget_time, TypedValue.COMPLEX_UNIT_SP, 34f * widgetScale)
                    views.setTextViewTextSize(R.id.widget_date, TypedValue.COMPLEX_UNIT_SP, 13f * widgetScale)
                }
            } catch (e: Exception) { /* keep default sizes */ }
            views.setInt(R.id.widget_root, "setBackgroundResource", R.drawable.widget_glass_c0)
            val openApp = Intent(context, MainActivity::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent;
            // FLAG_IMMUTABLE satisfies the explicit mutability flag newer Android versions
            // require.
            val pendingIntent = PendingIntent.getActivity(
                context, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        private fun updateFancy(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
            val sp = context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)
            val tmpl = templateFor(context, appWidgetId)
            val isPro = LicenseManager.isPro(context)
            // Non-pro users always get the first colour regardless of what is stored.
            val bgHex = if (isPro) sp.getString("background", colors[0]) else colors[0]
            // An unknown or null hex falls back to index 0; for example "#000000" is index 6 and
            // selects widget_glass_amoled.
            val colorIndex = colors.indexOf(bgHex ?: colors[0]).takeIf { it >= 0 } ?: 0
            val scale = if (isPro) sp.getFloat("widget_size", 1f) else 1f

            val views = RemoteViews(context.packageName, tmpl.layoutRes)
            val now = Date()
            val showDate = sp.getBoolean("show_date", true)

            // A kind not listed here leaves the layout's own text in place but still gets the
            // background and tap action below.
            when (tmpl.kind) {
                "clock" -> fillClock(context, views, showDate, tmpl)
                "prayer" -> fillPrayer(context, views)
                "battery" -> fillBattery(context, views, withStatus = true)
                "hijri" -> fillHijri(context, views, now)
                "weather" -> {
                    val w = WidgetData.weather(context)
                    views.setTextViewText(R.id.widget_city, WidgetData.selectedCity(context).nameAr)
                    // Each weather field shows a dash when its value is missing, instead of a
                    // label with no number.
                    views.setTextViewText(R.id.widget_temp, w.temp?.let { "$it°" } ?: "—")
                    views.setTextViewText(R.id.widget_cond, w.cond)
                    views.setTextViewText(R.id.widget_max, w.max?.let { "العظمى $it°" } ?: "—")
                    views.setTextViewText(R.id.widget_min, w.min?.let { "الصغرى $it°" } ?: "—")
                    views.setTextViewText(R.id.widget_wind, w.wind?.let { "الرياح $it كم/س" } ?: "—")
                }
                "combo" -> {
                    fillClock(context, views, showDate, tmpl)
                    fillPrayer(context, views)
                    // Only the combo_all template also fills the Hijri date and the battery,
                    // without the charging status line.
                    if (tmpl.id == "combo_all") {
                        views.setTextViewText(R.id.widget_hijri_date, WidgetData.hijriText(context))
                        fillBattery(context, views, withStatus = false)
                    }
                }
            }

            // font scaling from the template's base sizes
            if (scale != 1f) {
                try {
                    // Each entry is a view id and a base sp size: base 44 at scale 1.2 becomes
                    // 52.8 sp. An exception stops the loop, so views after the failing one keep
                    // their layout size.
                    for ((id, base) in tmpl.sizes) {
                        views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, base * scale)
                    }
                } catch (e: Exception) { /* keep default sizes */ }
            }
            // colorIndex is always a valid index because unknown colours were mapped to 0.
            views.setInt(R.id.widget_root, "setBackgroundResource", backgrounds[colorIndex])

            val openApp = Intent(context, MainActivity::class.java)
            val pendingIntent = PendingIntent.getActivity(
                context, 0, openApp,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent)
            // Replaces the whole widget content with these views, so anything not set here reverts
            // to the layout's defaults.
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
