/*
 * Sets up an analog face whose captions and sizes come from BaseAnalogWidgetProvider.
 */
package com.telvito.widgetstudio

class AnalogDarkWidgetProvider : BaseAnalogWidgetProvider() {
    override val providerKey = "analog_dark"
    override val layoutRes = R.layout.widget_analog_dark
    override val rootBgRes = R.drawable.bg_analog_dark
}
