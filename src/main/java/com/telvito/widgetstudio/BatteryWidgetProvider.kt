/*
 * Battery widget that fills its layout through NewWidgetCommon.fillBattery and falls back to the
 * percentage and a charging or on-battery label read from WidgetData.battery.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

class BatteryWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "battery_new"
    override val layoutRes = R.layout.widget_battery_new
    /**
     * The percentage starts at 20 sp and the status at 10 sp, both before the size factor is
     * applied.
     */
    override val sizes: List<Pair<Int, Float>> = listOf(
        R.id.widget_battery_pct to 20f, R.id.widget_battery_status to 10f
    )
    override val baseWidthDp = 110
    override val baseHeightDp = 40

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillBattery(context, views, Color.parseColor("#F5C451"))
    }

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> {
        val b = WidgetData.battery(context)
        return listOf(R.id.widget_battery_pct to "${b.level}%",
            R.id.widget_battery_status to (if (b.charging) "يشحن الآن" else "على البطارية"))
    }
}
