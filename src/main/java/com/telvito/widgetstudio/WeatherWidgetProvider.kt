/*
 * Defines the weather widget on BaseNewWidgetProvider by supplying its key, layout, base size and
 * per-view text sizes. fill delegates to NewWidgetCommon, and fallbackTexts builds plain strings
 * from WidgetData.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.widget.RemoteViews

/**
 * مزوّد ودجت الطقس الجديد — الحجم الأساسي 110×110dp.
 */
class WeatherWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "weather_new"
    override val layoutRes = R.layout.widget_weather_new
    override val baseWidthDp = 110
    override val baseHeightDp = 110
    /**
     * Pairs each view id with its text size, from 36 for the temperature down to 12 for the city.
     */
    override val sizes = listOf(
        R.id.widget_temp to 36f,
        R.id.widget_cond to 13f,
        R.id.widget_city to 12f,
    )

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillWeatherCond(context, views)
    }

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        // A null temperature shows a dash instead of a number with a degree sign.
        val w = WidgetData.weather(context)
        return listOf(
            R.id.widget_temp to (if (w.temp != null) "${w.temp}°" else "—"),
            R.id.widget_cond to w.cond,
            R.id.widget_city to WidgetData.selectedCity(context).nameAr,
        )
    }
}
