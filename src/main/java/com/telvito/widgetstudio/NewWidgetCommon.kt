/*
 * Fills the RemoteViews of the app's home-screen widgets from data read through WidgetData and
 * from state in the "glass_widget" SharedPreferences. Text and digit sizes come from a
 * host-reported widget height and a user size factor stored per provider key and widget id. Flip
 * digits also keep their last value and displayed child in those prefs, so every refresh compares
 * against the previous one. Each fill helper writes fixed view ids, so a layout must contain those
 * ids before a provider calls the helper. The update functions walk the catalog, create each
 * provider by reflection and call updateOne for every placed widget id.
 */
package com.telvito.widgetstudio

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.util.Calendar
import java.util.Date

/**
 * Shared helpers used by every New Widget provider.
 */
object NewWidgetCommon {

    /** SharedPreferences shared by the app and its widgets. */
    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)

    /** Apply per-element size multipliers. */
    fun applySizes(
        views: RemoteViews,
        sizes: List<Pair<Int, Float>>,
        factor: Float,
    ) {
        // An exact factor of 1.0 leaves the sizes the layout XML already sets, so no size calls
        // are written.
        if (factor == 1.0f) return
        for ((id, base) in sizes) {
            // Each id is sized on its own and any exception is swallowed, so one failing id does
            // not stop the rest. For example, a base of 14 with a factor of 1.25 becomes 17.5 sp.
            try { views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, base * factor) } catch (_: Exception) {}
        }
    }

    // ════════════════════════════════════════════════════════════════
    // ADAPTIVE SIZING — text/number sizes are derived from the host
    // cell's available vertical space.
    // ════════════════════════════════════════════════════════════════

    /**
     * Card height derived from the host-reported widget height stored
     * in prefs; 72 dp when nothing usable was stored.
     *
     * @param fixedDp dp allocated to non-card vertical elements.
     * @param totalWeight sum of layout-weight of every cell-height card.
     */
    fun cardHeightDp(
        context: Context, providerKey: String, appWidgetId: Int,
        fixedDp: Float, totalWeight: Float,
    ): Float {
        // A stored value of 0 and a missing key read the same, and both lead to the 72 dp fallback
        // below.
        val host = prefs(context).getFloat(NewWidgetPrefs.heightKey(providerKey, appWidgetId), 0f)
        // No host signal → fall back to a constant per-card height.
        if (host <= 0f) return 72f
        // 28 dp of outer padding and the non-card reserve are removed first.
        return ((host - 28f - fixedDp) / totalWeight).coerceAtLeast(8f)
    }

    /**
     * Compute the SP size a digit/value should be drawn at: the
     * design size times the user's factor, clamped between 85 % and
     * 100 % of the card height.
     *
     * @param baseSp the design's size at factor=1.0.
     * @param fixedDp non-card vertical reserve (see `cardHeightDp`).
     * @param totalWeight sum of card weights in the layout.
     */
    private const val DIGIT_FILL_RATIO = 0.85f   // glyph occupies ≥85 % of card
    /**
     * With the 0.85 floor, the digit size always stays within the card height band.
     */
    private const val DIGIT_FILL_CAP = 1.00f     // never bigger than the card
    /**
     * Combines the user's factor with the card height from cardHeightDp. Because cardHeightDp
     * returns at least 8, the floor never rises above the cap, so coerceIn gets a valid range.
     */
    fun digitSizeSp(
        context: Context, providerKey: String, appWidgetId: Int,
        baseSp: Float, fixedDp: Float, totalWeight: Float,
    ): Float {
        val factor = NewWidgetPrefs.effectiveFactor(context, providerKey, appWidgetId)
        // For example, a host height of 200, fixedDp of 40 and totalWeight of 3 give (200 −
        // 28 − 40) / 3 = 44 dp per card.
        val cellDp = cardHeightDp(context, providerKey, appWidgetId, fixedDp, totalWeight)
        val desired = baseSp * factor
        val cap = cellDp * DIGIT_FILL_CAP
        // With a 72 dp card, baseSp 48 and factor 1.2, the desired size is 57.6. That is below the
        // 61.2 floor, so 61.2 is returned. A desired size of 90 would be capped at 72.
        val floor = cellDp * DIGIT_FILL_RATIO
        return desired.coerceIn(floor, cap)
    }

    /** Apply [digitSizeSp] to every flip-clock digit view. */
    fun applyDigitSizes(
        views: RemoteViews, context: Context, providerKey: String, appWidgetId: Int,
        baseSp: Float, fixedDp: Float, totalWeight: Float,
    ) {
        // The size is computed once and the same value is applied to all eight digit views, so
        // hours and minutes always match.
        val sp = digitSizeSp(context, providerKey, appWidgetId, baseSp, fixedDp, totalWeight)
        for (id in DIGIT_IDS) {
            // A layout without one of these ids only skips that view, because each exception is
            // swallowed separately.
            try { views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_SP, sp) } catch (_: Exception) {}
        }
    }

    /** Flip-clock digit TextViews sized by [applyDigitSizes]. */
    private val DIGIT_IDS: IntArray = intArrayOf(
        R.id.flip_hours_top_a, R.id.flip_hours_bot_a,
        R.id.flip_hours_top_b, R.id.flip_hours_bot_b,
        R.id.flip_minutes_top_a, R.id.flip_minutes_bot_a,
        R.id.flip_minutes_top_b, R.id.flip_minutes_bot_b,
    )

    /**
     * Re-apply the user's persisted background mode (opaque ↔
     * transparent ↔ amoled) to the widget's root container.
     *
     * Pass [opaqueRes] from the per-provider call site because
     * each provider family uses its own drawable for the opaque look.
     */
    fun applyRootBackground(
        views: RemoteViews,
        context: Context,
        providerKey: String,
        appWidgetId: Int,
        opaqueRes: Int?,
    ) {
        // Without an opaque drawable the background is left untouched.
        if (opaqueRes == null) return
        val mode = NewWidgetPrefs.bgMode(context, providerKey, appWidgetId)
        try {
            // Any mode other than "transparent" or "amoled" gets the provider's own opaque
            // drawable, and that includes an unset or unknown value.
            val drawableRes = when (mode) {
                "transparent" ->
                    R.drawable.bg_fully_transparent
                "amoled" ->
                    R.drawable.bg_amoled_black
                else -> opaqueRes
            }
            // setBackgroundResource is called by reflection, so the root view of every layout must
            // use the widget_root id.
            views.setInt(R.id.widget_root, "setBackgroundResource", drawableRes)
        } catch (_: Exception) {}
    }

    /** Tapping the widget opens the app. */
    fun setOpenAppClick(context: Context, views: RemoteViews) {
        val intent = Intent(context, MainActivity::class.java)
        // Every widget uses request code 0 with the same intent, so they all share one
        // PendingIntent. FLAG_UPDATE_CURRENT refreshes it in place. FLAG_IMMUTABLE is needed
        // because recent Android versions require a mutability flag.
        val pi = PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        views.setOnClickPendingIntent(R.id.widget_root, pi)
    }

    /** True between 06:00 and 17:59 local time. */
    fun isDaytime(): Boolean {
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Hours 6 through 17 count as day, so 17:59 is day and 18:00 is night.
        return h in 6..17
    }

    /**
     * Map a WMO weather code to an icon. Clear-sky and unknown codes
     * show the sun by day and the moon by night.
     */
    fun weatherIconRes(code: Int): Int = when (code) {
        // This branch and the else branch both read the clock, so the same code can give a
        // different icon depending on when the widget is refreshed.
        0, 1 -> if (isDaytime()) R.drawable.ic_sun else R.drawable.ic_moon
        2, 3, 85, 86 -> R.drawable.ic_cloud
        95, 96 -> R.drawable.ic_rain
        45, 48, 71, 73, 75, 77 -> R.drawable.ic_cloud
        51, 53, 61, 63, 99 -> R.drawable.ic_rain
        55, 56, 57 -> R.drawable.ic_rain
        65, 66, 67 -> R.drawable.ic_rain
        // A stored code of -1 and any code not listed here fall through to the sun/moon default.
        80, 81, 82 -> R.drawable.ic_rain
        else -> if (isDaytime()) R.drawable.ic_sun else R.drawable.ic_moon
    }

    // ═════════════════════════════════════════════════════════════════
    // SHARED FLIP-CLOCK HELPERS — digits only flip when their value
    // actually changes.
    // ═════════════════════════════════════════════════════════════════

    /**
     * View ids of one flip digit: the flipper and the top/bottom
     * text views of its two children (A and B).
     */
    data class FlipDigitIds(
        val flipper: Int,
        val topA: Int, val botA: Int,
        val topB: Int, val botB: Int,
    )

    /**
     * Push the current time into the flip clock. The flipper only
     * switches its displayed child when a value changed, so a refresh
     * with the same time doesn't animate.
     */
    fun fillFlip(views: RemoteViews, context: Context, appWidgetId: Int) {
        /**
         * The destructured triple gives the hour text, minute text and AM/PM text, in that order.
         */
        val (h, m, ap) = nowPair()
        /**
         * The "hh" and "mm" keys keep the stored state for hours and minutes apart for the same
         * widget id.
         */
        fillFlipDigit(views, context, appWidgetId, "hh", h, FlipDigitIds(
            R.id.flip_hours_flipper,
            R.id.flip_hours_top_a, R.id.flip_hours_bot_a,
            R.id.flip_hours_top_b, R.id.flip_hours_bot_b,
        ))
        fillFlipDigit(views, context, appWidgetId, "mm", m, FlipDigitIds(
            R.id.flip_minutes_flipper,
            R.id.flip_minutes_top_a, R.id.flip_minutes_bot_a,
            R.id.flip_minutes_top_b, R.id.flip_minutes_bot_b,
        ))
        views.setTextViewText(R.id.flip_colon, ":")
        views.setTextViewText(R.id.flip_ampm, ap)
    }

    /**
     * Drive a single flip digit. On change we set the value into
     * the child that is NOT currently displayed, then toggle the
     * flipper child. An unchanged value is re-stamped into every
     * view and the same child stays displayed.
     */
    private fun fillFlipDigit(
        v: RemoteViews,
        ctx: Context,
        appWidgetId: Int,
        key: String,
        newVal: String,
        ids: FlipDigitIds,
    ) {
        val p = prefs(ctx)
        val lastVal = p.getString("flip_val_${key}_$appWidgetId", null)
        // When nothing is stored, the child defaults to 0. The first change on a new widget
        // therefore writes into child B and flips to it.
        val lastChild = p.getInt("flip_child_${key}_$appWidgetId", 0)

        // A null lastVal never equals newVal, so the first refresh always takes the flip path.
        if (lastVal == newVal) {
            // Value did not change → write it again and keep the
            // same displayed child. No animation.
            v.setTextViewText(ids.topA, newVal)
            v.setTextViewText(ids.botA, newVal)
            v.setTextViewText(ids.topB, newVal)
            v.setTextViewText(ids.botB, newVal)
            // The displayed child is set again because this RemoteViews may be applied to a
            // freshly inflated layout, which starts on child 0.
            v.setInt(ids.flipper, "setDisplayedChild", lastChild)
            return
        }

        // Value changed → fill the hidden child with the new value,
        // then flip to it.
        val newChild = 1 - lastChild
        // newChild toggles between 0 and 1. When A (0) was showing, the new value goes into B (1),
        // and the other way around.
        val hiddenTop = if (newChild == 0) ids.topA else ids.topB
        val hiddenBot = if (newChild == 0) ids.botA else ids.botB
        v.setTextViewText(hiddenTop, newVal)
        v.setTextViewText(hiddenBot, newVal)
        // Only the hidden child's texts are written. The child that was showing keeps the old
        // value while the flip animates away from it.
        v.setInt(ids.flipper, "setDisplayedChild", newChild)
        // Remember the shown value and child for the next refresh.
        p.edit()
            .putString("flip_val_${key}_$appWidgetId", newVal)
            .putInt("flip_child_${key}_$appWidgetId", newChild)
            .apply()
    }

    // ═════════════════════════════════════════════════════════════════
    // SHARED SMALL-BUILDER HELPERS — used across many providers to
    // populate common text/icon rows in one shot.
    // ═════════════════════════════════════════════════════════════════

    /**
     * Fill the "Arabic-weekday + Hijri date" rows; [includeGregorian]
     * also stamps the Gregorian date row.
     */
    fun fillWeekdayHijri(
        context: Context,
        views: RemoteViews,
        includeGregorian: Boolean,
    ) {
        // A single Date is used for the weekday and the Gregorian row, so the two cannot disagree
        // across midnight.
        val d = Date()
        views.setTextViewText(R.id.widget_weekday, WidgetData.arabicWeekday(d))
        // The Hijri text is taken from context rather than from d, so it does not use the captured
        // Date.
        views.setTextViewText(R.id.widget_hijri_date, WidgetData.hijriText(context))
        if (includeGregorian) {
            views.setTextViewText(R.id.widget_date, WidgetData.arabicGregorianDate(d))
        }
    }

    /**
     * Fill the standard 5-tile prayer row. Highlights the next prayer
     * with the accent text color and the "active" tile background;
     * other tiles use [normalColor] and [normalBgRes].
     */
    fun fillPrayerTiles(
        context: Context,
        views: RemoteViews,
        accentColor: Int,
        normalColor: Int,
        activeBgRes: Int,
        normalBgRes: Int,
    ) {
        // The loop below reads indexes 0 to 4 from names and times, so both lists must hold at
        // least five entries.
        val names = WidgetData.prayerNames()
        val times = WidgetData.prayerTimes12(context)
        // If nextIdx is outside 0..4, no tile is highlighted, and every tile gets the normal color
        // and background with its crescent hidden.
        val nextIdx = WidgetData.nextPrayerIndex(context)
        val nameIds = intArrayOf(R.id.p_name_0, R.id.p_name_1, R.id.p_name_2, R.id.p_name_3, R.id.p_name_4)
        val timeIds = intArrayOf(R.id.p_time_0, R.id.p_time_1, R.id.p_time_2, R.id.p_time_3, R.id.p_time_4)
        val tileIds = intArrayOf(R.id.p_tile_0, R.id.p_tile_1, R.id.p_tile_2, R.id.p_tile_3, R.id.p_tile_4)
        val cresIds = intArrayOf(R.id.p_cres_0, R.id.p_cres_1, R.id.p_cres_2, R.id.p_cres_3, R.id.p_cres_4)
        for (i in 0..4) {
            views.setTextViewText(nameIds[i], names[i])
            views.setTextViewText(timeIds[i], times[i])
            val isNext = i == nextIdx
            val color = if (isNext) accentColor else normalColor
            views.setTextColor(nameIds[i], color)
            views.setTextColor(timeIds[i], color)
            views.setInt(tileIds[i], "setBackgroundResource", if (isNext) activeBgRes else normalBgRes)
            // GONE rather than INVISIBLE removes the crescent from layout on tiles that are not
            // next.
            views.setViewVisibility(cresIds[i], if (isNext) View.VISIBLE else View.GONE)
        }
    }

    /**
     * Weather icon + temperature only.
     */
    fun fillWeatherCore(context: Context, views: RemoteViews) {
        val w = WidgetData.weather(context)
        // The icon code is read from prefs on its own, not from the weather object, and it
        // defaults to -1.
        val code = prefs(context).getInt("weather_code", -1)
        views.setImageViewResource(R.id.widget_icon, weatherIconRes(code))
        // A null temperature shows an em dash instead of a number.
        views.setTextViewText(R.id.widget_temp, if (w.temp != null) "${w.temp}°" else "—")
    }

    /**
     * Weather tile variant that ALSO shows the condition text.
     */
    fun fillWeatherRich(context: Context, views: RemoteViews) {
        fillWeatherCore(context, views)
        // Weather is read again after fillWeatherCore to get the condition text, which that helper
        // does not write.
        val w = WidgetData.weather(context)
        views.setTextViewText(R.id.widget_cond, w.cond)
    }

    /**
     * Battery row: optionally tinted battery icon and a "percent%"
     * text whose color switches while charging.
     * Writes only `R.id.widget_battery_icon /  _pct`.
     */
    fun fillBatteryInline(
        context: Context,
        views: RemoteViews,
        pctColor: Int,
        chargingColor: Int,
        iconTint: Int? = null,
    ) {
        val bat = WidgetData.battery(context)
        views.setImageViewResource(R.id.widget_battery_icon, R.drawable.ic_battery)
        if (iconTint != null) {
            // The tint is applied only when iconTint is given. Otherwise the icon keeps whatever
            // filter the layout sets.
            views.setInt(R.id.widget_battery_icon, "setColorFilter", iconTint)
        }
        views.setTextViewText(R.id.widget_battery_pct, "${bat.level}%")
        // The charging color replaces pctColor only while bat.charging is true.
        views.setTextColor(
            R.id.widget_battery_pct,
            if (bat.charging) chargingColor else pctColor
        )
    }

    /**
     * Same as [fillWeatherCore] but ALSO stamps `R.id.widget_cond`
     * with the condition string and `R.id.widget_city` with the
     * selected city name.
     */
    fun fillWeatherCond(context: Context, views: RemoteViews) {
        fillWeatherCore(context, views)
        val w = WidgetData.weather(context)
        views.setTextViewText(R.id.widget_cond, w.cond)
        val city = WidgetData.selectedCity(context)
        // The city row shows the Arabic name of the selected city.
        views.setTextViewText(R.id.widget_city, city.nameAr)
    }

    /**
     * Battery percent, progress bar and charging status text.
     */
    fun fillBattery(context: Context, views: RemoteViews, chargingColor: Int) {
        val bat = WidgetData.battery(context)
        views.setTextViewText(R.id.widget_battery_pct, "${bat.level}%")
        views.setTextColor(
            R.id.widget_battery_pct,
            if (bat.charging) chargingColor else Color.WHITE
        )
        // The bar's progress is set straight from the battery level, so the bar's max must match
        // the level's scale.
        views.setInt(R.id.widget_battery_bar, "setProgress", bat.level)
        views.setTextViewText(
            R.id.widget_battery_status,
            if (bat.charging) "يشحن الآن" else "على البطارية"
        )
    }

    /**
     * Stamp the current hours, minutes and AM/PM into the digital
     * clock row.
     */
    fun fillDigitalClock(
        views: RemoteViews,
    ) {
        // Unlike fillFlip, this writes the values without any stored state or animation.
        val (h, m, ap) = nowPair()
        views.setTextViewText(R.id.widget_clock_hours, h)
        views.setTextViewText(R.id.widget_clock_colon, ":")
        views.setTextViewText(R.id.widget_clock_minutes, m)
        views.setTextViewText(R.id.widget_clock_ampm, ap)
    }

    /**
     * Compose the "next prayer countdown" row and, optionally, the
     * progress bar value.
     */
    fun fillNextPrayerSpotlight(
        context: Context,
        views: RemoteViews,
        hasProgressBar: Boolean = true,
    ) {
        val info = WidgetData.nextPrayerInfo(context)
        // A null info means there is no next prayer to show. The row then falls back to the city
        // label, a dash and a progress of 0.
        if (info != null) {
            views.setTextViewText(
                R.id.widget_next_prayer_name,
                "القادمة: ${info.name} ${info.time12}"
            )
            views.setTextViewText(R.id.widget_next_prayer_countdown, info.remainingText)
            // Layouts without widget_prayer_progress must pass hasProgressBar = false, so that no
            // setProgress action targets a missing view.
            if (hasProgressBar) views.setInt(R.id.widget_prayer_progress, "setProgress", info.progressPct)
        } else {
            views.setTextViewText(
                R.id.widget_next_prayer_name,
                "مواقيت الصلاة • ${WidgetData.selectedCity(context).nameAr}"
            )
            views.setTextViewText(R.id.widget_next_prayer_countdown, "—")
            if (hasProgressBar) views.setInt(R.id.widget_prayer_progress, "setProgress", 0)
        }
    }

    /**
     * Rich weather row plus the "max°/min°" range, optionally with
     * the selected city name.
     */
    fun fillWeatherWithRange(context: Context, views: RemoteViews, includeCity: Boolean = false) {
        fillWeatherRich(context, views)
        val w = WidgetData.weather(context)
        // The range shows only when both max and min are present. Otherwise it shows a single
        // dash.
        val rangeStr = if (w.max != null && w.min != null) "${w.max}°/${w.min}°" else "—"
        views.setTextViewText(R.id.widget_temp_range, rangeStr)
        if (includeCity) views.setTextViewText(R.id.widget_city, WidgetData.selectedCity(context).nameAr)
    }

    // ═════════════════════════════════════════════════════════════════
    // Re-stamp the RemoteViews of every placed new widget.
    // ═════════════════════════════════════════════════════════════════

    fun updateProviderInstances(context: Context, providerClass: Class<out AppWidgetProvider>) {
        try {
            val mgr = AppWidgetManager.getInstance(context)
            val cn = ComponentName(context, providerClass)
            val ids = mgr.getAppWidgetIds(cn)
            if (ids.isEmpty()) return
            // The provider must have a no-argument constructor and extend BaseNewWidgetProvider. A
            // failing lookup, instantiation or cast ends up in the empty catch, and no instance of
            // that class is updated.
            val prov = providerClass.getDeclaredConstructor().newInstance() as BaseNewWidgetProvider
            // One new provider object is created per call and reused for every placed id of that
            // class.
            for (id in ids) prov.updateOne(context, mgr, id)
        } catch (_: Exception) {
        }
    }

    /** Push an update to every new widget that is currently placed. */
    fun updateAllNewWidgets(context: Context) {
        for (def in NewWidgetCatalog.all) {
            // Each provider class is handled in its own call, so an exception in one class does
            // not stop the others.
            updateProviderInstances(context, def.provider)
        }
    }
}
