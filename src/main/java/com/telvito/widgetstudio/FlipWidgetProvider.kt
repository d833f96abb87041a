/*
 * Fills a flip clock, a weekday with the Hijri flag off, and a battery line on a glass background.
 * It uses the same sizes, 250 by 110 base and flip tuning as FlipMidnightWidgetProvider.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

// ─── فلِپ الزجاج — ساعة فلِپ + اليوم + البطارية ─────────────────────────────
class FlipWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "flip"
    override val layoutRes = R.layout.widget_flip
    override val needsMinuteTick = true
    override val rootBgRes: Int? = R.drawable.bg_new_glass

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillFlip(views, context, appWidgetId)
        NewWidgetCommon.fillWeekdayHijri(context, views, includeGregorian = false)
        // لون الأيقونة يبقى على القيمة الافتراضية
        NewWidgetCommon.fillBatteryInline(context, views, chargingColor = Color.WHITE, pctColor = Color.parseColor("#F5C451"))
    }

    override val sizes = listOf(
        R.id.flip_colon to 28f, R.id.flip_ampm to 14f,
        R.id.widget_weekday to 15f, R.id.widget_hijri_date to 11f,
        R.id.widget_battery_pct to 11f
    )

    override val baseWidthDp = 250
    override val baseHeightDp = 110
    override val digitBaseSp = 46f
    override val clockFixedDp = 38f
    /**
     * The digit, fixed-width and weight values equal FlipMidnight's, so the two layouts scale
     * identically.
     */
    override val clockTotalWeight = 5f
    /**
     * flipFallback is shared with FlipMidnight and Emerald, so changing it affects all three.
     */
    override fun fallbackTexts(context: Context) = flipFallback(context)
}
