/*
 * Draws a month grid that pairs each Gregorian day with its Umm al-Qura Hijri day, under a header
 * for the current date and above a detail line. fill rebuilds the whole view from three per-widget
 * preference values. Every click (previous, next or a day cell) is a broadcast back to this class:
 * onReceive updates those values and calls updateOne to redraw. A day cell carries its finished
 * detail text and key inside its intent, so selecting a day needs no recomputation in onReceive.
 */
package com.telvito.widgetstudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.icu.util.IslamicCalendar
import android.widget.RemoteViews
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * ويدجت التقويم الهجري (المرقم):
 * - الصف العلوي: اسم اليوم + تاريخ ميلادي + تاريخ هجري.
 * - شبكة 7×6: كل خانة = يوم ميلادي + يوم هجري (رقم صغير).
 *   * يوم اليوم الأصفر.
 *   * اليوم المختار بنفسجي غامق.
 * - أزرار ◀ ▶ لتجاوز الشهر قدماً/خلفاً (الميلادي + الهجري تبعاً).
 * - أسفل الشبكة: سطر تفصيلي ثابت = "اسم اليوم رقم+شهر = يوم هجري شهر هجري سنة هجرية".
 *   الافتراضي = اليوم الحالي. عند الضغط على يوم يتم تحديث السطر بتفاصيل ذلك اليوم.
 *
 * الحالة تُحفظ في SharedPreferences لكل معرف ويدجت:
 * - month_offset_<appWidgetId> : إزاحة الشهر بالنسبة للشهر الحالي (0 = الشهر الحالي).
 * - cal_detail_<appWidgetId>   : النص العربي لسطر التفاصيل الثابت.
 * - cal_sel_<appWidgetId>      : مفتاح اليوم المختار (year-month-dayOfMonth) للإظهار البنفسجي.
 */
class CalendarWidgetProvider : BaseNewWidgetProvider() {

    override val providerKey: String = "calendar"
    override val layoutRes: Int = R.layout.widget_calendar
    /**
     * false keeps this widget out of the per-minute refresh; it is redrawn by time, date and
     * timezone events and by its own clicks.
     */
    override val needsMinuteTick: Boolean = false

    override val rootBgRes: Int? = R.drawable.bg_calendar_root
    override val sizes: List<Pair<Int, Float>> = listOf(
        R.id.widget_weekday     to 28f,
        R.id.widget_date        to 12f,
        R.id.widget_hijri_date  to 11f,
        R.id.cal_month_title    to 13f,
        R.id.cal_detail_bar     to 10f,
    )

    override val baseWidthDp: Int = 250
    override val baseHeightDp: Int = 300

    companion object {
        const val ACTION_CAL_PREV = "com.telvito.widgetstudio.ACTION_CAL_PREV"
        const val ACTION_CAL_NEXT = "com.telvito.widgetstudio.ACTION_CAL_NEXT"
        const val ACTION_CAL_SELECT_DAY = "com.telvito.widgetstudio.ACTION_CAL_SELECT_DAY"

        private const val EXTRA_DETAIL = "extra_cal_detail"
        private const val EXTRA_SEL_KEY = "extra_cal_sel_key"

        fun offsetKey(appWidgetId: Int) = "month_offset_$appWidgetId"
        private fun detailKey(appWidgetId: Int) = "cal_detail_$appWidgetId"
        private fun selKey(appWidgetId: Int) = "cal_sel_$appWidgetId"

        private val HIJRI_MONTHS = listOf(
            "محرم", "صفر", "ربيع الأول", "ربيع الآخر",
            "جمادى الأولى", "جمادى الآخرة", "رجب", "شعبان",
            "رمضان", "شوال", "ذو القعدة", "ذو الحجة"
        )

        private val AR_LOCALE = Locale("ar", "EG")

        /** يوم هجري دقيق لتاريخ ميلادي (مع إزاحة يدوية). */
        fun hijriParts(context: Context, timeMillis: Long): Triple<Int, String, Int> {
            // Returns the day, the Arabic month name and the year. The user's day offset is added
            // in milliseconds, so an offset of 1 moves 86,400,000 ms ahead and yields the next
            // Hijri day. MONTH is zero-based, so index 8 picks the ninth name. Any exception gives
            // a fixed fallback triple instead of failing the render.
            return try {
                val ic = IslamicCalendar()
                ic.calculationType = IslamicCalendar.CalculationType.ISLAMIC_UMALQURA
                val offsetMs = WidgetData.hijriOffsetDays(context) * 86_400_000L
                ic.timeInMillis = timeMillis + offsetMs
                Triple(ic.get(Calendar.DAY_OF_MONTH),
                    HIJRI_MONTHS[ic.get(Calendar.MONTH).coerceIn(0, 11)],
                    ic.get(Calendar.YEAR))
            } catch (e: Exception) {
                Triple(1, "محرم", 1448)
            }
        }

        /** نص عربي كامل للتَّفصيل: "اسم اليوم رقم+شهر ميلادي = يوم هجري +شهر هجري + سنة هجرية" */
        fun formatDayDetail(context: Context, cal: Calendar): String {
            // Uses the same hijriParts conversion and offset as the grid, so a stored detail line
            // always matches the small Hijri number of the cell it was built for.
            val date = cal.time
            val weekday = WidgetData.arabicWeekday(date)
            val gregShort = SimpleDateFormat("d MMMM", AR_LOCALE).format(date)
            val latinGreg = WidgetData.toLatinDigits(gregShort)
            val (hDay, hMonth, hYear) = hijriParts(context, cal.timeInMillis)
            return "$weekday $latinGreg = $hDay $hMonth $hYear"
        }

        /**
         * MONTH is zero-based, so day 15 of the first month of year Y gives "Y-0-15". Keys are
         * only compared with other keys built here, and the time of day is ignored, so any instant
         * on the same date matches.
         */
        private fun dayKey(cal: Calendar): String =
            "${cal.get(Calendar.YEAR)}-${cal.get(Calendar.MONTH)}-${cal.get(Calendar.DAY_OF_MONTH)}"
    }

    /**
     * Supplies only the three header texts, computed from the current moment, without the grid.
     */
    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val now = Date()
        return listOf(
            R.id.widget_weekday    to WidgetData.arabicWeekday(now),
            R.id.widget_date       to WidgetData.arabicGregorianDate(now),
            R.id.widget_hijri_date to WidgetData.hijriText(context),
        )
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class handles the broadcast first. This override then acts only on the three
        // calendar actions, and ignores broadcasts without a valid widget id.
        super.onReceive(context, intent)

        val action = intent.action ?: return
        val appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) return

        val prefs = NewWidgetPrefs.prefs(context)
        when (action) {
            ACTION_CAL_PREV -> {
                // The offset has no bound (0, -1, -2, …). Only the selection key is removed, not
                // the saved detail text, so the detail line keeps showing the last chosen day
                // after paging.
                val cur = prefs.getInt(offsetKey(appWidgetId), 0)
                // تغيير الشهر يلغي إظهار اليوم المختار
                prefs.edit()
                    .putInt(offsetKey(appWidgetId), cur - 1)
                    .remove(selKey(appWidgetId))
                    .apply()
                updateOne(context, AppWidgetManager.getInstance(context), appWidgetId)
            }
            ACTION_CAL_NEXT -> {
                val cur = prefs.getInt(offsetKey(appWidgetId), 0)
                prefs.edit()
                    .putInt(offsetKey(appWidgetId), cur + 1)
                    .remove(selKey(appWidgetId))
                    .apply()
                updateOne(context, AppWidgetManager.getInstance(context), appWidgetId)
            }
            ACTION_CAL_SELECT_DAY -> {
                // Both extras come from the cell intent built in fill. Each is stored only if
                // present, so a missing extra leaves the earlier value in place.
                val detail = intent.getStringExtra(EXTRA_DETAIL)
                val selKey = intent.getStringExtra(EXTRA_SEL_KEY)
                val editor = prefs.edit()
                if (detail != null) editor.putString(detailKey(appWidgetId), detail)
                if (selKey != null) editor.putString(selKey(appWidgetId), selKey)
                editor.apply()
                updateOne(context, AppWidgetManager.getInstance(context), appWidgetId)
            }
        }
    }

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        // ── بيانات اليوم الحالي (للصف العلوي وللمقارنة Today) ──
        val nowCal = Calendar.getInstance()
        val now = nowCal.time
        // Taken once, so every cell is compared against the same day even if the loop runs past
        // midnight.
        val todayKey = dayKey(nowCal)

        views.setTextViewText(R.id.widget_weekday, WidgetData.arabicWeekday(now))
        views.setTextViewText(R.id.widget_date, WidgetData.arabicGregorianDate(now))
        val (hDay, hMonth, hYear) = hijriParts(context, nowCal.timeInMillis)
        views.setTextViewText(R.id.widget_hijri_date, "$hDay $hMonth $hYear")

        // ── قراءة الحالة المحفوظة لكل معرف ويدجت ──
        val prefs = NewWidgetPrefs.prefs(context)
        // A missing offset means the current month. A missing selection is null, which never
        // equals a cell key, so no cell is drawn as selected.
        val offset = prefs.getInt(offsetKey(appWidgetId), 0)
        val selectedDayKey: String? = prefs.getString(selKey(appWidgetId), null)

        // ── الشهر المعروض ──
        val displayed = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            // Pinning to the first day before adding months yields the first of the target month,
            // which the grid start below depends on. Hour 12 puts every day stepped from it at
            // midday.
            add(Calendar.MONTH, offset)
        }
        // Only the month index is kept, so cell comparisons ignore the year. This is enough
        // because the 42 cells never span more than three consecutive months.
        val displayedMonthIdx = displayed.get(Calendar.MONTH)

        val monthName = SimpleDateFormat("MMMM yyyy", AR_LOCALE).format(displayed.time)
        views.setTextViewText(R.id.cal_month_title, WidgetData.toLatinDigits(monthName))

        // ── نقرات ◀ ▶ ──
        val prevIntent = Intent(context, CalendarWidgetProvider::class.java).apply {
            action = ACTION_CAL_PREV
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // Request codes are per widget: id*100+1 for previous, +2 for next, and +10+row*7+col (10
        // to 51) for cells. For example, widget 3 uses 301, 302 and 310–351, so no two
        // PendingIntents of one widget share a code.
        views.setOnClickPendingIntent(
            R.id.cal_btn_prev,
            PendingIntent.getBroadcast(
                context, appWidgetId * 100 + 1, prevIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        val nextIntent = Intent(context, CalendarWidgetProvider::class.java).apply {
            action = ACTION_CAL_NEXT
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        views.setOnClickPendingIntent(
            R.id.cal_btn_next,
            PendingIntent.getBroadcast(
                context, appWidgetId * 100 + 2, nextIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // ── بناء الشبكة 6×7 ──
        val firstDayCal = displayed.clone() as Calendar
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 counts the days since the last
        // Saturday. A month starting on Monday (2) steps back 2 days; one starting on Saturday (7
        // % 7 = 0) is not shifted. Weeks therefore start on Saturday.
        val firstDow = firstDayCal.get(Calendar.DAY_OF_WEEK) % 7
        firstDayCal.add(Calendar.DATE, -firstDow)

        val rowIds = intArrayOf(
            R.id.cal_row_0, R.id.cal_row_1, R.id.cal_row_2,
            R.id.cal_row_3, R.id.cal_row_4, R.id.cal_row_5
        )

        // Six rows of seven (42 days) cover any month from a Saturday start. Each row is emptied
        // before its seven cells are added.
        for (row in 0 until 6) {
            views.removeAllViews(rowIds[row])
            for (col in 0 until 7) {
                val cellRv = RemoteViews(context.packageName, R.layout.widget_calendar_cell)
                val greg = firstDayCal.get(Calendar.DAY_OF_MONTH)
                // One Hijri conversion per cell, plus another inside formatDayDetail, makes about
                // 84 conversions per redraw.
                val hijri = hijriParts(context, firstDayCal.timeInMillis).first

                val inMonth = firstDayCal.get(Calendar.MONTH) == displayedMonthIdx
                val isToday = dayKey(firstDayCal) == todayKey
                val isSelected = dayKey(firstDayCal) == selectedDayKey

                cellRv.setTextViewText(R.id.cal_cell_greg, greg.toString())
                cellRv.setTextViewText(R.id.cal_cell_hijri, hijri.toString())

                // تطبيق الخلفيات حسب الحالة
                when {
                    // Order matters: today wins over selected, so selecting today's cell keeps the
                    // yellow style. Cells outside the month get dimmed text but stay clickable.
                    isToday -> {
                        // اليوم الحالي — خلفية صفراء
                        cellRv.setInt(R.id.cal_cell_root, "setBackgroundResource", R.drawable.bg_cal_day_today)
                        cellRv.setTextColor(R.id.cal_cell_greg, Color.parseColor("#F5D47A"))
                        cellRv.setTextColor(R.id.cal_cell_hijri, Color.parseColor("#FFFBEB"))
                    }
                    isSelected -> {
                        // يوم مختار — خلفية بنفسجية
                        cellRv.setInt(R.id.cal_cell_root, "setBackgroundResource", R.drawable.bg_cal_day_selected)
                        cellRv.setTextColor(R.id.cal_cell_greg, Color.WHITE)
                        cellRv.setTextColor(R.id.cal_cell_hijri, Color.parseColor("#E0D4FF"))
                    }
                    inMonth -> {
                        // خلايا بالشهر المعروض عادية (شفافة)
                        cellRv.setTextColor(R.id.cal_cell_greg, Color.WHITE)
                        cellRv.setTextColor(R.id.cal_cell_hijri, Color.parseColor("#B8BCD0"))
                    }
                    else -> {
                        // خلايا مكمّل شهر آخر
                        cellRv.setTextColor(R.id.cal_cell_greg, Color.parseColor("#55FFFFFF"))
                        cellRv.setTextColor(R.id.cal_cell_hijri, Color.parseColor("#38FFFFFF"))
                    }
                }

                // زر الضغط على اليوم
                val detail = formatDayDetail(context, firstDayCal)
                // The detail text is computed here and carried in the intent, so the click handler
                // only stores it. FLAG_UPDATE_CURRENT matters because a cell's request code
                // depends only on row and col; after paging, the same slot gets the new day's
                // extras instead of the old ones.
                val dayIntent = Intent(context, CalendarWidgetProvider::class.java).apply {
                    action = ACTION_CAL_SELECT_DAY
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                    putExtra(EXTRA_DETAIL, detail)
                    putExtra(EXTRA_SEL_KEY, dayKey(firstDayCal))
                }
                cellRv.setOnClickPendingIntent(
                    R.id.cal_cell_root,
                    PendingIntent.getBroadcast(
                        context, appWidgetId * 100 + 10 + row * 7 + col, dayIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                )
                views.addView(rowIds[row], cellRv)
                // Advancing the shared calendar one day after each cell walks the 42 days in row
                // order.
                firstDayCal.add(Calendar.DATE, 1)
            }
        }

        // ── سطر التَّفاصيل: آخر يوم مختار أو اليوم الحالي ──
        val savedDetail = prefs.getString(detailKey(appWidgetId), null)
        // A saved detail persists across month changes and redraws. The line falls back to today
        // only while no day has been selected.
        views.setTextViewText(R.id.cal_detail_bar, savedDetail ?: formatDayDetail(context, nowCal))
    }
}
