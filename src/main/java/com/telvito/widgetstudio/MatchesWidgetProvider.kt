/*
 * Renders the day's matches into a home-screen widget through RemoteViews. The overridden
 * properties supply the key, layout and sizes to the base provider. fill writes the title and date
 * and clears the list container. It then either shows the empty message, or appends league headers
 * and match rows until a height estimate runs out. Each row's centre text depends on the match
 * state, and setLogo loads each team logo from a file path.
 */
package com.telvito.widgetstudio

import android.appwidget.AppWidgetManager
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.view.View
import android.widget.RemoteViews
import java.util.Date

/**
 * ويدجت مباريات اليوم: عنوان وتاريخ، ثم صفوف المباريات مجمّعة حسب الدوري.
 */
class MatchesWidgetProvider : BaseNewWidgetProvider() {
    /**
     * The key "matches" is the same key the NewWidgetCatalog entry uses for this widget.
     */
    override val providerKey = "matches"
    override val layoutRes = R.layout.widget_matches
    override val rootBgRes: Int? = R.drawable.bg_calendar_root
    override val sizes = listOf(
        R.id.matches_title to 19f,
        R.id.matches_date to 13f,
        R.id.matches_empty to 15f
    )
    /**
     * These base dimensions and the false minute-tick flag are written again in the catalog entry,
     * and the two copies are separate.
     */
    override val baseWidthDp = 250; override val baseHeightDp = 300
    override val needsMinuteTick = false

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        views.setTextViewText(R.id.matches_title, "مباريات اليوم")
        views.setTextViewText(R.id.matches_date, WidgetData.arabicShortDate(Date()))
        // Clearing first keeps each update from appending rows after those added by an earlier
        // update.
        views.removeAllViews(R.id.matches_list)
        val list = WidgetData.matches(context)
        if (list.isEmpty()) {
            views.setTextViewText(R.id.matches_empty, "لا توجد مباريات مهمة اليوم")
            views.setViewVisibility(R.id.matches_empty, View.VISIBLE)
            return
        }
        views.setViewVisibility(R.id.matches_empty, View.GONE)
        // نضيف الصفوف ما دام الارتفاع المتبقي يتسع لها، مع عنوان الدوري عند تغيّره؛
        // الصف الأول يُضاف دائماً
        val options = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId)
        // The budget starts from the widget's minimum-height option, or 300 when that option is
        // absent, minus the fixed 42 and 4. For example, a height of 200 gives 154. The first
        // match, under a new league, costs 60 and is added anyway, leaving 94. A second match in
        // the same league costs 40, leaving 54. A third match in another league needs 60, so the
        // loop stops.
        var budget = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 300) - 42 - 4
        // Because this starts empty, the first match always gets a league header unless its league
        // name is itself empty.
        var lastLeague = ""
        val rowCost = 40  // ارتفاع صف المباراة
        for ((i, m) in list.withIndex()) {
            val needLeague = m.leagueAr != lastLeague
            val cost = (if (needLeague) 20 else 0) + rowCost  // سلسلة الدوري + الصف
            // The i > 0 check means the first match is always shown, even when the budget is
            // already below its cost or negative.
            if (i > 0 && budget < cost) break
            if (needLeague) {
                val lr = RemoteViews(context.packageName, R.layout.widget_match_league)
                lr.setTextViewText(R.id.match_league_name, m.leagueAr)
                views.addView(R.id.matches_list, lr)
                budget -= 20
                lastLeague = m.leagueAr
            }
            val row = RemoteViews(context.packageName, R.layout.widget_match_row)
            row.setTextViewText(R.id.match_home, m.home)
            row.setTextViewText(R.id.match_away, m.away)
            // الفريق المفضّل بالذهبي والبقية بالأبيض
            row.setTextColor(R.id.match_home,
                if (WidgetData.isFav(context, m.home)) 0xFFF5D47A.toInt() else Color.WHITE)
            row.setTextColor(R.id.match_away,
                if (WidgetData.isFav(context, m.away)) 0xFFF5D47A.toInt() else Color.WHITE)
            // شعارا الفريقين من ملفاتهما، ويُخفى الشعار إن لم يتوفر
            setLogo(row, R.id.match_home_logo, m.homeLogo)
            setLogo(row, R.id.match_away_logo, m.awayLogo)
            // الوسط حسب الحالة: جارية، منتهية، أو قبل البداية
            when (m.state) {
                "in" -> {
                    row.setTextViewText(R.id.match_center_score, "${m.homeScore ?: "0"} - ${m.awayScore ?: "0"}")
                    row.setTextColor(R.id.match_center_score, 0xFFFF6B4A.toInt())
                    // A missing score shows as 0, and an empty clock string falls back to a
                    // generic in-progress label.
                    row.setTextViewText(R.id.match_center_status, m.clock.ifEmpty { "جارية" })
                    row.setTextColor(R.id.match_center_status, 0xFFFF6B4A.toInt())
                }
                "post" -> {  // منتهية: النتيجة الأخيرة + "انتهت"
                    row.setTextViewText(R.id.match_center_score, "${m.homeScore ?: "0"} - ${m.awayScore ?: "0"}")
                    row.setTextColor(R.id.match_center_score, Color.WHITE)
                    row.setTextViewText(R.id.match_center_status, "انتهت")
                    row.setTextColor(R.id.match_center_status, 0xFFB8BCD0.toInt())
                }
                else -> { // قبل المباراة: وقت الانطلاق بنظام 12 ساعة
                    // Any state other than "in" or "post" is treated as not yet started, including
                    // unknown values, and the status line is left blank.
                    row.setTextViewText(R.id.match_center_score, WidgetData.kickoff12h(m.startMillis))
                    row.setTextColor(R.id.match_center_score, 0xFFF5D47A.toInt())
                    row.setTextViewText(R.id.match_center_status, "")
                }
            }
            views.addView(R.id.matches_list, row)
            budget -= rowCost
        }
    }

    /** تحميل شعار الفريق من الملف أو إخفاؤه */
    private fun setLogo(row: RemoteViews, viewId: Int, path: String) {
        // An empty path, a file that decodes to null, or any exception while decoding all hide the
        // logo view rather than leave it showing.
        if (path.isEmpty()) { row.setViewVisibility(viewId, View.GONE); return }
        try {
            val bmp = BitmapFactory.decodeFile(path)
            if (bmp != null) {
                row.setImageViewBitmap(viewId, bmp)
                row.setViewVisibility(viewId, View.VISIBLE)
            } else row.setViewVisibility(viewId, View.GONE)
        } catch (e: Exception) {
            row.setViewVisibility(viewId, View.GONE)
        }
    }

    /**
     * These are the placeholder texts for each view id; the message view gets a loading text
     * instead of the no-matches text.
     */
    override fun fallbackTexts(context: Context) = listOf(
        R.id.matches_title to "مباريات اليوم",
        R.id.matches_date to WidgetData.arabicShortDate(Date()),
        R.id.matches_empty to "جارٍ تحميل المباريات…"
    )
}
