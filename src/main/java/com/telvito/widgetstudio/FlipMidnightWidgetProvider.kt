/*
 * Shows a flip clock, a weekday with the Hijri flag off, and a battery line on a black background.
 * It matches FlipWidgetProvider in sizes, base dimensions and flip tuning, and differs only in
 * key, layout, background and battery colors.
 */
package com.telvito.widgetstudio

import android.content.Context
import android.graphics.Color
import android.widget.RemoteViews

// ─── منتصف الليل — ساعة فلِپ على خلفية سوداء ────────────────────────────────
class FlipMidnightWidgetProvider : BaseNewWidgetProvider() {
    override val providerKey = "flip_midnight"
    override val layoutRes = R.layout.widget_flip_midnight
    override val needsMinuteTick = true
    override val rootBgRes: Int? = R.drawable.bg_amoled_black

    override fun fill(context: Context, views: RemoteViews, appWidgetId: Int) {
        NewWidgetCommon.fillFlip(views, context, appWidgetId)
        NewWidgetCommon.fillWeekdayHijri(context, views, includeGregorian = false)
        // All three battery colors are passed here, so the icon takes the gold tint instead of
        // the layout's default, which FlipWidgetProvider keeps.
        NewWidgetCommon.fillBatteryInline(context, views, chargingColor = Color.parseColor("#F5D47A"), pctColor = Color.parseColor("#FFFBEB"), iconTint = Color.parseColor("#F5D47A"))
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
    override val clockTotalWeight = 5f
    override fun fallbackTexts(context: Context) = flipFallback(context)
}
