/*
 * Holds the shared setup for analog clock widgets. Subclasses add only a key, a layout and a
 * background. Every subclass layout must contain the three caption ids listed in sizes.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.widget.RemoteViews
import java.util.Date

/**
 * Analog clock-face widgets. This base fills the captions — day name, Gregorian
 * date, Hijri date.
 */
abstract class BaseAnalogWidgetProvider : BaseNewWidgetProvider() {
    override val needsMinuteTick = true
    override val sizes = listOf(
        R.id.widget_weekday to 28f,
        R.id.widget_date to 12f,
        R.id.widget_hijri_date to 11f
    )
    override val baseWidthDp = 180
    override val baseHeightDp = 220

    /**
     * Passes includeGregorian = true, so the date caption is filled too.
     */
    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillWeekdayHijri(context, views, includeGregorian = true)
    }

    /**
     * A single Date instance feeds both the weekday and the Gregorian date, so the two always
     * describe the same moment.
     */
    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val now = Date()
        return listOf(
            R.id.widget_weekday to WidgetData.arabicWeekday(now),
            R.id.widget_date to WidgetData.arabicGregorianDate(now),
            R.id.widget_hijri_date to WidgetData.hijriText(context)
        )
    }
}
