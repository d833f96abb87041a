/*
 * Holds a fixed catalog of widget templates, each tying an id and display name to a layout
 * resource, a kind tag, whether it shows a digital time, and default text sizes keyed by view id.
 * Callers resolve a stored id through byId, which falls back to the first entry, so an unknown or
 * stale id still yields a usable layout. The prayer templates build their size lists from shared
 * arrays of five name view ids and five time view ids.
 */
package com.telvito.widgetstudio

object WidgetTemplates {

    /**
     * sizes pairs a view id inside layoutRes with its default text size; an empty list means the
     * template declares no sizes.
     */
    data class Template(
        val id: String,
        val name: String,
        val kind: String,              // clock | battery | hijri | prayer | weather | combo
        val layoutRes: Int,
        val hasDigitalTime: Boolean,
        val sizes: List<Pair<Int, Float>> = emptyList()  // (viewId, default size)
    )

    /**
     * prayerNames and prayerTimes are index-aligned, so slot i of one belongs with slot i of the
     * other.
     */
    private val prayerNames = intArrayOf(R.id.p_name_0, R.id.p_name_1, R.id.p_name_2, R.id.p_name_3, R.id.p_name_4)
    private val prayerTimes = intArrayOf(R.id.p_time_0, R.id.p_time_1, R.id.p_time_2, R.id.p_time_3, R.id.p_time_4)
    /**
     * Gives all ten prayer views a default size, 13f for names and 14f for times; the combo
     * templates reuse the same arrays at 12f and 13f instead.
     */
    private val prayerSizes: List<Pair<Int, Float>> =
        prayerNames.map { it to 13f } + prayerTimes.map { it to 14f }

    /**
     * Entry order matters because index 0, "classic", is the fallback in byId, so reordering
     * changes what unknown ids resolve to.
     */
    val all: List<Template> = listOf(
        Template(
            "classic", "كلاسيك زجاجي", "clock", R.layout.widget_glass, true,
            listOf(R.id.widget_time to 34f, R.id.widget_date to 13f)
        ),
        Template(
            "big_time", "ساعة كبيرة", "clock", R.layout.widget_big_time, true,
            listOf(R.id.widget_time to 52f, R.id.widget_date to 14f)
        ),
        Template(
            "minimal", "بسيط", "clock", R.layout.widget_minimal, true,
            listOf(R.id.widget_time to 30f, R.id.widget_date to 12f)
        ),
        Template(
            "date_focus", "التاريخ أولاً", "clock", R.layout.widget_date_focus, true,
            listOf(R.id.widget_date to 24f, R.id.widget_time to 20f)
        ),
        Template(
            "split", "مقسم", "clock", R.layout.widget_split, true,
            listOf(R.id.widget_time to 34f, R.id.widget_date to 13f)
        ),
        Template(
            "analog", "ساعة عقارب", "clock", R.layout.widget_analog, false,
            listOf(R.id.widget_date to 14f)
        ),
        Template(
            "battery", "البطارية", "battery", R.layout.widget_battery, false,
            listOf(R.id.widget_battery_pct to 44f, R.id.widget_battery_status to 12f)
        ),
        Template(
            "hijri", "التاريخ الهجري", "hijri", R.layout.widget_hijri, false,
            listOf(R.id.widget_weekday to 26f, R.id.widget_date to 15f, R.id.widget_hijri_date to 15f)
        ),
        Template(
            "prayer", "مواقيت الصلاة", "prayer", R.layout.widget_prayer, false, prayerSizes
        ),
        Template(
            "weather", "الطقس • القاهرة", "weather", R.layout.widget_weather, false,
            listOf(
                R.id.widget_temp to 46f, R.id.widget_cond to 14f,
                R.id.widget_max to 11f, R.id.widget_min to 11f, R.id.widget_wind to 11f
            )
        ),
        Template(
            "combo_prayer", "ساعة + صلاة", "combo", R.layout.widget_combo_prayer, true,
            listOf(R.id.widget_time to 36f, R.id.widget_date to 13f) +
                prayerNames.map { it to 12f } + prayerTimes.map { it to 13f }
        ),
        Template(
            "combo_all", "الكل في واحد", "combo", R.layout.widget_combo_all, true,
            listOf(
                R.id.widget_time to 32f, R.id.widget_date to 13f,
                R.id.widget_hijri_date to 13f, R.id.widget_battery_pct to 16f
            ) + prayerNames.map { it to 12f } + prayerTimes.map { it to 13f }
        )
    )

    /**
     * A linear scan in which the first match wins if ids repeat; an id with no match returns
     * all[0], so the result is never null.
     */
    fun byId(id: String): Template = all.firstOrNull { it.id == id } ?: all[0]
}
