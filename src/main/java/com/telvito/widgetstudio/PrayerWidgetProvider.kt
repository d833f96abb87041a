/*
 * Configures the prayer-times row widget for BaseNewWidgetProvider. fill() sets a title with the
 * selected city's Arabic name and draws the five prayer tiles with gold and white text.
 * fallbackTexts supplies the names and 12-hour times as plain text keyed by the same view ids. The
 * sizes table lists every text view that carries a base size, with 13 for the title and times and
 * 10 for the names.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.widget.RemoteViews

/**
 * ودجت صف مواقيت الصلاة: عنوان باسم المدينة المختارة ثم أسماء الصلوات الخمس وأوقاتها.
 */
class PrayerWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "prayer_new"
    override val layoutRes = R.layout.widget_prayer_new
    override val baseWidthDp = 250
    override val baseHeightDp = 110
    override val sizes = listOf(
        R.id.widget_title to 13f,
        R.id.p_name_0 to 10f, R.id.p_name_1 to 10f, R.id.p_name_2 to 10f,
        R.id.p_name_3 to 10f, R.id.p_name_4 to 10f,
        R.id.p_time_0 to 13f, R.id.p_time_1 to 13f, R.id.p_time_2 to 13f,
        R.id.p_time_3 to 13f, R.id.p_time_4 to 13f
    )

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        // The title is rebuilt on every fill, so a change of city shows up on the next update.
        views.setTextViewText(R.id.widget_title, "مواقيت الصلاة — ${WidgetData.selectedCity(context).nameAr}")
        NewWidgetCommon.fillPrayerTiles(
            context, views,
            accentColor = 0xFFF5C451.toInt(), normalColor = 0xFFFFFFFF.toInt(),
            activeBgRes = R.drawable.bg_prayer_tile_active, normalBgRes = R.drawable.bg_prayer_tile
        )
    }

    /**
     * Returns (view id, text) pairs in name-then-time order for each prayer, from index 0 to 4.
     */
    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val names = WidgetData.prayerNames()
        val times = WidgetData.prayerTimes12(context)
        val out = mutableListOf<Pair<Int, String>>()
        val nameIds = intArrayOf(R.id.p_name_0, R.id.p_name_1, R.id.p_name_2, R.id.p_name_3, R.id.p_name_4)
        val timeIds = intArrayOf(R.id.p_time_0, R.id.p_time_1, R.id.p_time_2, R.id.p_time_3, R.id.p_time_4)
        // Both lists must have at least five entries; with fewer, the indexing throws
        // IndexOutOfBoundsException.
        for (i in 0 until 5) {
            out.add(nameIds[i] to names[i])
            out.add(timeIds[i] to times[i])
        }
        return out
    }
}
