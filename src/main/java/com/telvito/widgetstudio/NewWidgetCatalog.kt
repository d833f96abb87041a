/*
 * Holds a fixed catalog of widget definitions, one per provider class. Each definition carries a
 * key, a display name and layout sizes. Entries are found by string key through byKey, which scans
 * the list in declared order. Iterating over all yields that same order.
 */
package com.telvito.widgetstudio

import android.appwidget.AppWidgetProvider

/** ══ كتالوج الويدجت الجديدة ══ */
object NewWidgetCatalog {
    /**
     * Each definition ties a key and a display name to an AppWidgetProvider subclass. It also
     * records a minimum height and a base width and height in dp, plus whether minute updates are
     * needed, which defaults to false.
     */
    data class Def(val key: String, val name: String,
                   val provider: Class<out AppWidgetProvider>,
                   val minHeightDp: Int, val baseWidthDp: Int, val baseHeightDp: Int,
                   val needsMinuteTick: Boolean = false)

    /**
     * Keys must stay unique, because byKey returns the first match and a later entry with a
     * repeated key would never be found. Many entries share the same size triple, such as the full
     * themes at a minimum height of 240 with a 250 by 220 base. The matches entry's sizes are also
     * declared in MatchesWidgetProvider, and changing one does not change the other.
     */
    val all = listOf(
        Def("matches", "مباريات اليوم • جديد", MatchesWidgetProvider::class.java,
            minHeightDp = 300, baseWidthDp = 250, baseHeightDp = 300),
        Def("countdown", "العد التنازلي • جديد", CountdownWidgetProvider::class.java,
            minHeightDp = 120, baseWidthDp = 250, baseHeightDp = 130),
        Def("calendar", "التقويم الشهري • جديد", CalendarWidgetProvider::class.java,
            minHeightDp = 240, baseWidthDp = 250, baseHeightDp = 220),
        Def("analog_classic", "ساعة أنالوج كلاسيك", AnalogClassicWidgetProvider::class.java,
            minHeightDp = 200, baseWidthDp = 180, baseHeightDp = 220, needsMinuteTick = true),
        Def("analog_dark", "ساعة أنالوج داكنة", AnalogDarkWidgetProvider::class.java,
            minHeightDp = 200, baseWidthDp = 180, baseHeightDp = 220, needsMinuteTick = true),
        Def("analog_emerald", "ساعة أنالوج زمردي ذهبي", AnalogEmeraldWidgetProvider::class.java,
            minHeightDp = 200, baseWidthDp = 180, baseHeightDp = 220, needsMinuteTick = true),
        Def("flip_midnight", "ساعة قلّابة Midnight (AMOLED)", FlipMidnightWidgetProvider::class.java,
            minHeightDp = 120, baseWidthDp = 250, baseHeightDp = 110, needsMinuteTick = true),
        Def("crescent", "هلال الليل • جديد", CrescentWidgetProvider::class.java,
            minHeightDp = 120, baseWidthDp = 250, baseHeightDp = 110, needsMinuteTick = true),
        Def("obsidian", "رويال أوبسيديان • شامل", ObsidianWidgetProvider::class.java,
            minHeightDp = 240, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("aurora", "أورورا جلاس • شامل", AuroraWidgetProvider::class.java,
            minHeightDp = 240, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("emerald", "الزمرد الملكي • شامل", EmeraldWidgetProvider::class.java,
            minHeightDp = 240, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("nordic", "نورديك سنو • شامل فاتح", NordicWidgetProvider::class.java,
            minHeightDp = 240, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("cyber", "نيون تيليمتري • AMOLED", CyberWidgetProvider::class.java,
            minHeightDp = 240, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("flip", "ساعة قلّابة", FlipWidgetProvider::class.java,
            minHeightDp = 120, baseWidthDp = 250, baseHeightDp = 110, needsMinuteTick = true),
        Def("prayer_new", "مواقيت الصلاة", PrayerWidgetProvider::class.java,
            minHeightDp = 120, baseWidthDp = 250, baseHeightDp = 110),
        Def("weather_new", "الطقس", WeatherWidgetProvider::class.java,
            minHeightDp = 120, baseWidthDp = 110, baseHeightDp = 110),
        Def("battery_new", "البطارية", BatteryWidgetProvider::class.java,
            minHeightDp = 70, baseWidthDp = 110, baseHeightDp = 40),
        Def("hijri_new", "التاريخ الهجري", HijriWidgetProvider::class.java,
            minHeightDp = 70, baseWidthDp = 250, baseHeightDp = 40),
        Def("bento", "كلاسيكي مقسّم", BentoWidgetProvider::class.java,
            minHeightDp = 230, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("alabaster", "رخامي فاتح", AlabasterWidgetProvider::class.java,
            minHeightDp = 230, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true),
        Def("horizon", "سينمائي", HorizonWidgetProvider::class.java,
            minHeightDp = 230, baseWidthDp = 250, baseHeightDp = 220, needsMinuteTick = true)
    )

    /**
     * This returns null for an unknown key instead of throwing, so callers need a null check.
     * Matching is exact: byKey("flip") returns the FlipWidgetProvider entry, not flip_midnight,
     * and byKey("clock") returns null.
     */
    fun byKey(key: String) = all.firstOrNull { it.key == key }
}
