package com.telvito.widgetstudio

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvito.widgetstudio.stubs.FootballStandIn
import com.telvito.widgetstudio.stubs.StandIns
import com.telvito.widgetstudio.stubs.UpdateStandIn
import java.time.LocalDate
import java.time.ZoneId
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: plays the launcher's part. It starts the stand-ins, opens MainActivity, places
 * one widget of each kind, lets WidgetData fetch, delivers a minute tick and prints every widget.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"))
        StandIns.start()
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        FootballStandIn.register("eng.1", today, FootballStandIn.Fixture("Liverpool", "Arsenal", "18:30", "in", "1", "0", "34'"))
        FootballStandIn.register("esp.1", today, FootballStandIn.Fixture("Real Madrid", "Barcelona", "22:00"))
        FootballStandIn.register(FootballStandIn.EGYPT, today, FootballStandIn.Fixture("الأهلي", "الزمالك", "20:00"))
        UpdateStandIn.versionJson = """{"versionCode":2,"versionName":"1.1","apkUrl":"https://updates.example/widget/app.apk","notes":"تحسينات"}"""

        val app = RuntimeEnvironment.getApplication()
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("== MainActivity")
        println(texts(activity.window.decorView).joinToString("\n") { "  $it" })

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val placed = NewWidgetCatalog.all.map { def ->
            def.key to widgets.createWidget(def.provider, (def.provider.getDeclaredConstructor().newInstance() as BaseNewWidgetProvider).layoutRes)
        } + ("glass" to widgets.createWidget(GlassWidgetProvider::class.java, R.layout.widget_glass))

        val fetched = CountDownLatch(1)
        while (fetched.count > 0) {
            WidgetData.fetchIfStale(app) { fetched.countDown() }
            fetched.await(200, TimeUnit.MILLISECONDS)
        }
        shadowOf(Looper.getMainLooper()).idle()
        WidgetData.updateAllWidgets(app)

        val tick = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        println("== minute tick at ${java.util.Date(tick.triggerAtTime)}")
        tick.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        for ((key, id) in placed) {
            println("== $key")
            println("  " + texts(widgets.getViewFor(id)).joinToString(" | "))
        }
    }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() && v.visibility == View.VISIBLE }
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
