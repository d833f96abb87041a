/*
 * Drives home-screen widgets whose every callback ends in updateOne. For a premium widget without
 * a Pro license, updateOne shows a locked screen. Otherwise it builds the subclass layout through
 * fill, and if that throws it rebuilds the layout from fallbackTexts. Both paths then apply the
 * root background, text sizes scaled by a per-widget factor saved in NewWidgetPrefs, optional
 * clock digit sizes and an open-app click. Providers with needsMinuteTick share one
 * ClockTickScheduler, which is started on enable and update and cancelled only when none of them
 * is left.
 */
package com.telvito.widgetstudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.RemoteViews

/**
 * Base for widgets that fill their layout, scale it to the current widget size
 * and fall back to plain texts when filling the layout fails.
 */
abstract class BaseNewWidgetProvider : AppWidgetProvider() {

    /**
     * Used in the premium check and in every per-widget preference key, so it must be unique among
     * providers; changing it orphans saved factors.
     */
    abstract val providerKey: String
    abstract fun fallbackTexts(context: Context): List<Pair<Int, String>>
    abstract fun fill(context: Context, views: RemoteViews, appWidgetId: Int)

    abstract val layoutRes: Int
    /**
     * Pairs of view id and base text size in sp, scaled by the stored factor in both render paths.
     */
    abstract val sizes: List<Pair<Int, Float>>
    /**
     * Width and height in dp at which the factor is 1.0; also the defaults when the options bundle
     * lacks a size.
     */
    abstract val baseWidthDp: Int
    abstract val baseHeightDp: Int

    open val rootBgRes: Int? = null
    open val needsMinuteTick: Boolean = false
    /**
     * Set only by clock layouts; while null the digit sizing step is skipped.
     */
    open val digitBaseSp: Float? = null
    open val clockFixedDp: Float = 0f
    open val clockTotalWeight: Float = 1f

    override fun onEnabled(context: Context) {
        if (needsMinuteTick) ClockTickScheduler.schedule(context)
    }

    override fun onDisabled(context: Context) {
        if (!needsMinuteTick) return
        try {
            val mgr = AppWidgetManager.getInstance(context)
            // This provider's own instances are already gone here, so the scheduler is cancelled
            // only when no other minute-tick provider in the catalog still has an instance.
            val anyLeft = NewWidgetCatalog.all
                .filter { it.needsMinuteTick }
                .any { mgr.getAppWidgetIds(ComponentName(context, it.provider)).isNotEmpty() }
            if (!anyLeft) ClockTickScheduler.cancel(context)
        } catch (_: Exception) {}
    }

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        if (needsMinuteTick) ClockTickScheduler.schedule(context)
        for (id in ids) updateOne(context, manager, id)
        // Widgets are drawn first from current data; the callback then redraws every instance of
        // this provider.
        WidgetData.fetchIfStale(context) { updateAllIds(context) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle
    ) {
        val wDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, baseWidthDp)
        val hDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, baseHeightDp)
        // The smaller ratio wins so the layout fits both axes, clamped to 0.7..1.6. Example with a
        // 110x40 base: 165x40 dp gives min(1.5, 1.0) = 1.0, and 330x120 gives 3.0, clamped to 1.6.
        val factor = minOf(wDp.toFloat() / baseWidthDp, hDp.toFloat() / baseHeightDp)
            .coerceIn(0.7f, 1.6f)
        NewWidgetPrefs.prefs(context).edit()
            .putFloat(NewWidgetPrefs.adaptiveKey(providerKey, appWidgetId), factor)
            .putFloat(NewWidgetPrefs.widthKey(providerKey, appWidgetId), wDp.toFloat())
            .putFloat(NewWidgetPrefs.heightKey(providerKey, appWidgetId), hDp.toFloat())
            .apply()
        updateOne(context, manager, appWidgetId)
    }

    fun updateAllIds(context: Context) {
        try {
            val manager = AppWidgetManager.getInstance(context)
            val appWidgetIds = manager.getAppWidgetIds(ComponentName(context, javaClass))
            appWidgetIds.forEach { updateOne(context, manager, it) }
        } catch (_: Exception) {}
    }

    fun updateOne(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
        // The license check runs before any layout work, so a locked premium widget never reaches
        // fill.
        if (LicenseManager.isPremiumWidget(providerKey) && !LicenseManager.isPro(context, true)) {
            updateLocked(context, manager, appWidgetId); return
        }
        // Any exception from fill or the finishing steps falls back to plain texts; a failure
        // there is swallowed so the callback never throws.
        try {
            updateFancy(context, manager, appWidgetId)
        } catch (_: Exception) {
            try { updateFallback(context, manager, appWidgetId) } catch (_: Exception) {}
        }
    }

    private fun updateLocked(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_pro_locked)
        views.setTextViewText(R.id.pro_locked_title, "تصميم Pro")
        views.setTextViewText(R.id.pro_locked_body, "فعّل Egywidget Pro لفتح التصميم ده")
        views.setTextViewText(R.id.pro_locked_price, "50 جنيه سنويًا أو 150 مدى الحياة")
        val open = Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_OPEN_PRO, true)
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The request code is offset by the widget id so each widget gets its own PendingIntent.
        val pi = PendingIntent.getActivity(
            context, 7000 + appWidgetId, open,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, pi)
        manager.updateAppWidget(appWidgetId, views)
    }

    private fun updateFancy(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, layoutRes)
        fill(context, views, appWidgetId)
        NewWidgetCommon.applyRootBackground(views, context, providerKey, appWidgetId, rootBgRes)
        val factor = NewWidgetPrefs.effectiveFactor(context, providerKey, appWidgetId)
        NewWidgetCommon.applySizes(views, sizes, factor)
        applyDigitSizesIfClock(context, views, appWidgetId)
        NewWidgetCommon.setOpenAppClick(context, views)
        manager.updateAppWidget(appWidgetId, views)
    }

    private fun updateFallback(context: Context, manager: AppWidgetManager, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, layoutRes)
        // Each text is set in its own try, so one failing entry does not skip the rest.
        for ((id, text) in fallbackTexts(context)) {
            try { views.setTextViewText(id, text) } catch (_: Exception) {}
        }
        NewWidgetCommon.applyRootBackground(views, context, providerKey, appWidgetId, rootBgRes)
        val factor = NewWidgetPrefs.effectiveFactor(context, providerKey, appWidgetId)
        NewWidgetCommon.applySizes(views, sizes, factor)
        applyDigitSizesIfClock(context, views, appWidgetId)
        NewWidgetCommon.setOpenAppClick(context, views)
        manager.updateAppWidget(appWidgetId, views)
    }

    private fun applyDigitSizesIfClock(context: Context, views: RemoteViews, appWidgetId: Int) {
        digitBaseSp?.let {
            NewWidgetCommon.applyDigitSizes(views, context, providerKey, appWidgetId,
                it, clockFixedDp, clockTotalWeight)
        }
    }
}
