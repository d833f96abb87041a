package com.telvito.widgetstudio

import android.app.AlarmManager
import android.content.Intent
import com.telvito.widgetstudio.stubs.FootballStandIn
import com.telvito.widgetstudio.stubs.UpdateStandIn
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start: plays the launcher's part. On a home screen with the stand-ins running, it
 * opens MainActivity, places one widget of each kind, lets WidgetData fetch, delivers a minute tick
 * and prints every widget.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample : HomeScreen() {

    @Test
    fun start() {
        val today = LocalDate.now(ZoneId.of("Africa/Cairo"))
        FootballStandIn.register("eng.1", today, FootballStandIn.Fixture("Liverpool", "Arsenal", "18:30", "in", "1", "0", "34'"))
        FootballStandIn.register("esp.1", today, FootballStandIn.Fixture("Real Madrid", "Barcelona", "22:00"))
        FootballStandIn.register(FootballStandIn.EGYPT, today, FootballStandIn.Fixture("الأهلي", "الزمالك", "20:00"))
        UpdateStandIn.versionJson = """{"versionCode":2,"versionName":"1.1","apkUrl":"https://updates.example/widget/app.apk","notes":"تحسينات"}"""

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        println("== MainActivity")
        println(texts(activity.window.decorView).joinToString("\n") { "  $it" })

        val placed = NewWidgetCatalog.all.map { def ->
            def.key to place(def.provider, (def.provider.getDeclaredConstructor().newInstance() as BaseNewWidgetProvider).layoutRes)
        } + ("glass" to place(GlassWidgetProvider::class.java, R.layout.widget_glass))
        // The home screen fetched before the fixtures above were registered, so this fetch is forced.
        fetch(force = true)

        val tick = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        println("== minute tick at ${java.util.Date(tick.triggerAtTime)}")
        tick.operation!!.send()
        idle()

        for ((key, id) in placed) {
            println("== $key")
            println("  " + texts(view(id)).joinToString(" | "))
        }
    }
}
