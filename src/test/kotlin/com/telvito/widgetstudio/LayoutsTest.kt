package com.telvito.widgetstudio

import android.view.LayoutInflater
import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutsTest {
    @Test
    fun everyLayoutInflates() {
        val ctx = RuntimeEnvironment.getApplication()
        for (f in R.layout::class.java.fields) {
            val view = LayoutInflater.from(ctx).inflate(f.getInt(null), FrameLayout(ctx), false)
            assertNotNull(f.name, view)
        }
    }
}
