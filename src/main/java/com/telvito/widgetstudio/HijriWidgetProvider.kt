/*
 * Configures a widget that shows the weekday, Hijri date and Gregorian date by giving the base
 * provider its layout, its base text sizes in sp and its base dimensions in dp. Normal drawing
 * goes through the shared fill helper, and fallbackTexts supplies plain strings for the same three
 * views.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.widget.RemoteViews
import java.util.Date

class HijriWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "hijri_new"
    override val layoutRes = R.layout.widget_hijri_new
    override val sizes = listOf(R.id.widget_weekday to 16f, R.id.widget_hijri_date to 14f, R.id.widget_date to 12f)
    override val baseWidthDp = 250
    override val baseHeightDp = 40

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        // Delegates all three text views to the shared weekday/Hijri filler.
        NewWidgetCommon.fillWeekdayHijri(context, views, true)
    }

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        // One Date feeds both the weekday and Gregorian texts so they cannot disagree around
        // midnight.
        val now = Date()
        return listOf(
            R.id.widget_weekday to WidgetData.arabicWeekday(now),
            R.id.widget_hijri_date to WidgetData.hijriText(context),
            R.id.widget_date to WidgetData.arabicGregorianDate(now)
        )
    }
}
