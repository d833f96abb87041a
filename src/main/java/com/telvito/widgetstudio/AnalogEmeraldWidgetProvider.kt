/*
 * Sets up an analog face that reuses the pro emerald background drawable.
 */
package com.telvito.widgetstudio

class AnalogEmeraldWidgetProvider : BaseAnalogWidgetProvider() {
    override val providerKey = "analog_emerald"
    override val layoutRes = R.layout.widget_analog_emerald
    override val rootBgRes = R.drawable.bg_pro_emerald
}
