/*
 * Configures the gold-themed "obsidian" Pro widget for BaseNewWidgetProvider. It uses the same
 * text-size table, 250×220 dp design size, minute tick and fill order as nordic. Only the key,
 * layout, root background, battery and tile colors, and tile drawables differ. fallbackTexts also
 * reuses proDigitalFallback.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.widget.RemoteViews

/**
 * ودجت Pro «obsidian» بألوان ذهبية: ساعة رقمية، اليوم والتاريخ الهجري، حالة الجو مع المدى،
 * البطارية، الصلاة القادمة، ثم بلاطات مواقيت الصلاة.
 */
class ObsidianWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "obsidian"
    override val layoutRes = R.layout.widget_pro_obsidian
    /**
     * The sizes table is shared with nordic, so both layouts must keep the view ids listed in
     * PRO_DIGITAL_SIZES.
     */
    override val sizes = PRO_DIGITAL_SIZES
    override val baseWidthDp = 250
    override val baseHeightDp = 220
    override val needsMinuteTick = true
    override val rootBgRes = R.drawable.bg_pro_obsidian

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillDigitalClock(views)
        NewWidgetCommon.fillWeekdayHijri(context, views, includeGregorian = true)
        NewWidgetCommon.fillWeatherWithRange(context, views)
        NewWidgetCommon.fillBatteryInline(context, views,
            pctColor = 0xFFFFF8E7.toInt(), chargingColor = 0xFFE8C56B.toInt(), iconTint = 0xFFE8C56B.toInt())
        NewWidgetCommon.fillNextPrayerSpotlight(context, views)
        // The muted color is white with 0xE6 alpha. The active tile has its own obsidian drawable,
        // while the inactive tile uses the shared bg_prayer_tile.
        NewWidgetCommon.fillPrayerTiles(
            context, views,
            accentColor = 0xFFF5D47A.toInt(), normalColor = 0xE6FFFFFF.toInt(),
            activeBgRes = R.drawable.bg_pro_obsidian_tile_active, normalBgRes = R.drawable.bg_prayer_tile
        )
    }

    override fun fallbackTexts(context: Context): List<Pair<Int, String>> =
        proDigitalFallback(context)
}
