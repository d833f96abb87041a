package com.telvito.widgetstudio

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.telvito.widgetstudio.billing.Billing
import com.telvito.widgetstudio.stubs.StandIns
import java.util.TimeZone
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAppWidgetManager

/** Paid billing: only tests may hand it to LicenseManager. */
class PaidBilling : Billing() {
    override fun isPurchased(context: android.content.Context, productId: String) = true
}

/** A home screen with the stand-ins running, in Cairo's time zone, with the battery at 76%, charging. */
abstract class HomeScreen {
    lateinit var app: Application
    lateinit var widgets: ShadowAppWidgetManager

    @Before
    fun home() {
        TimeZone.setDefault(TimeZone.getTimeZone("Africa/Cairo"))
        StandIns.start()
        app = RuntimeEnvironment.getApplication()
        widgets = shadowOf(AppWidgetManager.getInstance(app))
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 76)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        // Fresh data up front, so no background fetch redraws the widgets while a test reads them.
        fetch()
    }

    @After
    fun unpaid() {
        LicenseManager.billing = Billing()
    }

    /** Places a widget and waits out the fetch its onUpdate starts, whose redraw could otherwise land after a click. */
    fun place(provider: Class<out AppWidgetProvider>, layout: Int): Int = widgets.createWidget(provider, layout).also { fetch() }

    /** Waits for WidgetData's fetch, then redraws every widget on the main thread. */
    fun fetch(force: Boolean = false) {
        val done = CountDownLatch(1)
        for (attempt in 1..100) {
            WidgetData.fetchIfStale(app, force) { done.countDown() }
            if (done.await(100, TimeUnit.MILLISECONDS)) break
        }
        assertEquals("fetch finished", 0L, done.count)
        idle()
        WidgetData.updateAllWidgets(app)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun view(id: Int): View = widgets.getViewFor(id)

    fun <T : View> find(widget: Int, viewId: Int): T = view(widget).findViewById<T>(viewId)!!

    fun text(widget: Int, viewId: Int): String = find<TextView>(widget, viewId).text.toString()

    fun color(widget: Int, viewId: Int): Int = find<TextView>(widget, viewId).currentTextColor

    fun textViews(v: View): List<TextView> = when (v) {
        is TextView -> listOf(v)
        is ViewGroup -> (0 until v.childCount).flatMap { textViews(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(v: View): List<String> =
        textViews(v).filter { it.visibility == View.VISIBLE }.map { it.text.toString() }.filter { it.isNotBlank() }
}
