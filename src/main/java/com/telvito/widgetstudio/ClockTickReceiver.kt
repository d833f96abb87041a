/*
 * Refreshes widgets on the minute tick, on time, date or timezone changes, and when the package is
 * replaced, then schedules the next tick through ClockTickScheduler. Null or other actions return
 * early, so only accepted actions reach the rescheduling.
 */
package com.telvito.widgetstudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * يستقبل نبضة الدقيقة بالإضافة لأحداث تغيير الوقت/التاريخ/المنطقة الزمنية
 * وتحديث التطبيق، ثم يُعيد جدولة النبضة التالية.
 */
class ClockTickReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        when (intent?.action) {
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_DATE_CHANGED,
            ClockTickScheduler.ACTION_CLOCK_TICK,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {}
            else -> return
        }

        // نبضة الدقيقة: إعادة رسم الويدجتات التي تحتاجها فقط؛
        // باقي الأحداث: تحديث كل الويدجتات.
        if (intent?.action == ClockTickScheduler.ACTION_CLOCK_TICK) {
            // Only catalog entries with needsMinuteTick true are redrawn, which excludes the
            // calendar widget.
            NewWidgetCatalog.all.filter { it.needsMinuteTick }
                .forEach { NewWidgetCommon.updateProviderInstances(context, it.provider) }
        } else {
            WidgetData.updateAllWidgets(context)
            // يوم جديد: فرض إعادة جلب البيانات.
            if (intent?.action == Intent.ACTION_DATE_CHANGED) {
                // true is passed only on a date change, alongside the full redraw.
                WidgetData.fetchIfStale(context, true)
            }
        }

        // إعادة جدولة النبضة التالية.
        ClockTickScheduler.schedule(context)
    }
}
