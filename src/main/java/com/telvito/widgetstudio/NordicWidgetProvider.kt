/*
 * Configures the "nordic" Pro widget on top of BaseNewWidgetProvider. The overrides supply its
 * preference key, layout, shared Pro text sizes, 250×220 dp design size and root background.
 * fill() populates the clock, date, weather, battery, next prayer and prayer tiles through
 * NewWidgetCommon helpers. fallbackTexts reuses the shared Pro digital fallback.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.widget.RemoteViews

/**
 * ودجت Pro «nordic»: ساعة رقمية، اليوم والتاريخ الهجري، حالة الجو مع المدى، البطارية،
 * الصلاة القادمة، ثم بلاطات مواقيت الصلاة.
 */
class NordicWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "nordic"
    override val layoutRes = R.layout.widget_pro_nordic
    override val sizes = PRO_DIGITAL_SIZES
    override val baseWidthDp = 250
    override val baseHeightDp = 220
    override val needsMinuteTick = true
    override val rootBgRes = R.drawable.bg_pro_nordic

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillDigitalClock(views)
        NewWidgetCommon.fillWeekdayHijri(context, views, includeGregorian = true)
        NewWidgetCommon.fillWeatherWithRange(context, views)
        // Battery uses dark slate text with a blue accent and fill, matching this layout's light
        // look.
        NewWidgetCommon.fillBatteryInline(context, views,
            pctColor = 0xFF0F172A.toInt(), chargingColor = 0xFF2563EB.toInt(), iconTint = 0xFF2563EB.toInt())
        NewWidgetCommon.fillNextPrayerSpotlight(context, views)
        // Prayer tiles take white text, dark slate muted text, and nordic-specific drawables for
        // both the active and the inactive tile.
        NewWidgetCommon.fillPrayerTiles(
            context, views,
            accentColor = 0xFFFFFFFF.toInt(), normalColor = 0xFF1E293B.toInt(),
            activeBgRes = R.drawable.bg_pro_nordic_tile_active, normalBgRes = R.drawable.bg_pro_nordic_tile
        )
    }

    /**
     * The fallback text is shared with the other Pro digital widgets rather than built per
     * provider.
     */
    override fun fallbackTexts(context: Context): List<Pair<Int, String>> =
        proDigitalFallback(context)
}
