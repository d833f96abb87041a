/*
 * Sets up an analog face whose captions come entirely from BaseAnalogWidgetProvider.
 */
package com.telvito.widgetstudio

class AnalogClassicWidgetProvider : BaseAnalogWidgetProvider() {
    override val providerKey = "analog_classic"
    override val layoutRes = R.layout.widget_analog_classic
    override val rootBgRes = R.drawable.bg_analog_classic
}
