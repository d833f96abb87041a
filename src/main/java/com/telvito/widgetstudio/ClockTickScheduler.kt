/*
 * Keeps one alarm at the start of the next minute that broadcasts ACTION_CLOCK_TICK to
 * ClockTickReceiver, which redraws the clocks and schedules the following tick.
 */
package com.telvito.widgetstudio

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import java.util.Calendar

object ClockTickScheduler {

    const val ACTION_CLOCK_TICK = "com.telvito.widgetstudio.ACTION_CLOCK_TICK"

    private fun tickIntent(context: Context): PendingIntent =
        PendingIntent.getBroadcast(
            context, 0,
            Intent(context, ClockTickReceiver::class.java).setAction(ACTION_CLOCK_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Millis of the start of the minute after [now]. */
    fun nextMinute(now: Long): Long = Calendar.getInstance().apply {
        timeInMillis = now
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.MINUTE, 1)
    }.timeInMillis

    fun schedule(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // The same PendingIntent replaces any tick already set, so there is only ever one.
        am.set(AlarmManager.RTC, nextMinute(System.currentTimeMillis()), tickIntent(context))
    }

    fun cancel(context: Context) {
        context.getSystemService(AlarmManager::class.java)?.cancel(tickIntent(context))
    }
}
