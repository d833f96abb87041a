/*
 * Counts the days to a Hijri occasion: the start of Ramadan, Eid al-Fitr, Eid al-Adha or the Hijri
 * new year, on the Umm al-Qura calendar with the user's Hijri offset, as the calendar widget reads
 * it. Without a choice the nearest occasion is shown. The change button is a broadcast back to
 * this class that moves the widget to the next occasion, remembered per widget id.
 */
package com.telvito.widgetstudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.icu.util.IslamicCalendar
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Date

class CountdownWidgetProvider : BaseNewWidgetProvider() {

    override val providerKey = "countdown"
    override val layoutRes = R.layout.widget_countdown
    override val needsMinuteTick = false
    override val rootBgRes: Int? = R.drawable.bg_calendar_root
    override val sizes = listOf(
        R.id.cd_label to 14f,
        R.id.cd_days to 36f,
        R.id.cd_unit to 14f,
        R.id.cd_date to 11f,
        R.id.cd_status to 11f,
    )
    override val baseWidthDp = 250
    override val baseHeightDp = 130

    /** [month] is zero-based, as IslamicCalendar counts it. */
    data class Occasion(val name: String, val month: Int, val day: Int)

    /** The next day of an occasion, the one before it, and the whole days left until it. */
    data class Countdown(val occasion: Occasion, val next: Calendar, val previous: Calendar, val daysLeft: Int)

    companion object {
        const val ACTION_CD_CHANGE = "com.telvito.widgetstudio.ACTION_CD_CHANGE"

        val OCCASIONS = listOf(
            Occasion("رمضان", 8, 1),
            Occasion("عيد الفطر", 9, 1),
            Occasion("عيد الأضحى", 11, 10),
            Occasion("رأس السنة الهجرية", 0, 1),
        )

        fun choiceKey(appWidgetId: Int) = "cd_choice_$appWidgetId"

        private fun startOfDay(millis: Long): Calendar = Calendar.getInstance().apply {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
        }

        private fun daysBetween(from: Calendar, to: Calendar): Int =
            Math.round((to.timeInMillis - from.timeInMillis) / 86_400_000.0).toInt()

        /** The Gregorian day on which the shown Hijri date is [o] in Hijri [year]. */
        private fun gregorianOf(context: Context, o: Occasion, year: Int): Calendar {
            val ic = IslamicCalendar()
            ic.calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA
            ic.clear()
            ic.set(year, o.month, o.day, 12, 0)
            // hijriParts shows the date of (day + offset), so the occasion shows offset days early.
            return startOfDay(ic.timeInMillis - WidgetData.hijriOffsetDays(context) * 86_400_000L)
        }

        fun countdown(context: Context, o: Occasion, now: Long): Countdown {
            val today = startOfDay(now)
            var year = CalendarWidgetProvider.hijriParts(context, now).third
            var next = gregorianOf(context, o, year)
            if (next.before(today)) next = gregorianOf(context, o, ++year)
            return Countdown(o, next, gregorianOf(context, o, year - 1), daysBetween(today, next))
        }

        /** The occasion this widget shows: its stored choice, else the nearest one. */
        fun current(context: Context, appWidgetId: Int, now: Long): Countdown {
            val choice = NewWidgetPrefs.prefs(context).getInt(choiceKey(appWidgetId), -1)
            if (choice in OCCASIONS.indices) return countdown(context, OCCASIONS[choice], now)
            return OCCASIONS.map { countdown(context, it, now) }.minByOrNull { it.daysLeft }!!
        }

        fun dayUnit(days: Int): String = when (days) {
            1 -> "يوم"
            2 -> "يومان"
            in 3..10 -> "أيام"
            else -> "يومًا"
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        if (intent.action != ACTION_CD_CHANGE) return
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return
        val shown = OCCASIONS.indexOf(current(context, appWidgetId, System.currentTimeMillis()).occasion)
        NewWidgetPrefs.prefs(context).edit()
            .putInt(choiceKey(appWidgetId), (shown + 1) % OCCASIONS.size)
            .apply()
        updateOne(context, AppWidgetManager.getInstance(context), appWidgetId)
    }

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        val cd = current(context, appWidgetId, System.currentTimeMillis())
        val (hDay, hMonth, hYear) = CalendarWidgetProvider.hijriParts(context, cd.next.timeInMillis + 43_200_000L)
        views.setTextViewText(R.id.cd_label, cd.occasion.name)
        views.setTextViewText(R.id.cd_days, cd.daysLeft.toString())
        views.setTextViewText(R.id.cd_unit, dayUnit(cd.daysLeft))
        views.setTextViewText(R.id.cd_date,
            "${WidgetData.arabicGregorianDate(cd.next.time)} • $hDay $hMonth $hYear")
        views.setTextViewText(R.id.cd_status,
            if (cd.daysLeft == 0) "اليوم ${cd.occasion.name} • كل عام وأنتم بخير"
            else "باقي ${cd.daysLeft} ${dayUnit(cd.daysLeft)} على ${cd.occasion.name}")
        val span = daysBetween(cd.previous, cd.next).coerceAtLeast(1)
        views.setProgressBar(R.id.cd_progress, 100, (span - cd.daysLeft) * 100 / span, false)

        val change = Intent(context, CountdownWidgetProvider::class.java).apply {
            action = ACTION_CD_CHANGE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        views.setOnClickPendingIntent(
            R.id.cd_change,
            PendingIntent.getBroadcast(
                context, appWidgetId * 100 + 3, change,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> = listOf(
        R.id.cd_label to OCCASIONS[0].name,
        R.id.cd_days to "—",
        R.id.cd_date to WidgetData.arabicGregorianDate(Date()),
    )
}
