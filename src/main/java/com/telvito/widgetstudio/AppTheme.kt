/*
 * Stores the chosen theme mode in the "glass_widget" preferences, resolves it to one of two fixed
 * palettes, and paints an activity's window and system bars. Callers typically call palette first.
 * They then pass the result to applyWindow and dialogTheme, so the window, bars and dialogs all
 * agree on darkness. setMode only writes the preference; nothing is repainted until palette and
 * applyWindow run again.
 */
package com.telvito.widgetstudio

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.WindowInsetsController

/**
 * App-wide theme: a violet accent on dark or light backgrounds, applied to the
 * activity window and system bars.
 *
 * 3 modes:
 *  • BLACK — pure black, white text, violet accent (default).
 *  • LIGHT — near-white, near-black text, violet accent.
 *  • AUTO  — follows the phone's light/dark setting.
 */
object AppTheme {

    const val MODE_AUTO = "auto"
    const val MODE_BLACK = "black"
    const val MODE_LIGHT = "light"

    /**
     * Preference key under which setMode writes the mode and mode reads it back.
     */
    private const val KEY = "app_theme_mode"

    data class Palette(
        val isDark: Boolean,
        val bg: Int,          // page background (also window + status/nav bar)
        val surface: Int,     // cards / rows / dialogs / tile bases
        val surface2: Int,    // raised / secondary fill
        val stroke: Int,      // borders + dividers
        val text: Int,        // primary text
        val textDim: Int,     // secondary text
        val textMuted: Int,   // tertiary / placeholder
        val accent: Int,      // violet primary
        val accentOn: Int,    // text/icon drawn ON the accent fill
    )

    // Violet on true black.
    private val BLACK = Palette(
        isDark = true,
        bg = Color.parseColor("#000000"),
        surface = Color.parseColor("#0E0E13"),
        surface2 = Color.parseColor("#1A1A22"),
        stroke = Color.parseColor("#26262F"),
        text = Color.parseColor("#FFFFFF"),
        textDim = Color.parseColor("#B8B8C8"),
        textMuted = Color.parseColor("#7E7E90"),
        accent = Color.parseColor("#7C5CFF"),
        accentOn = Color.parseColor("#B7A5FF"),
    )

    // Near-white body, dark text, violet accent.
    private val LIGHT = Palette(
        isDark = false,
        bg = Color.parseColor("#F5F4FA"),
        surface = Color.parseColor("#FFFFFF"),
        surface2 = Color.parseColor("#ECEAF6"),
        stroke = Color.parseColor("#E0DDF0"),
        text = Color.parseColor("#14121F"),
        textDim = Color.parseColor("#55526A"),
        textMuted = Color.parseColor("#8A879C"),
        accent = Color.parseColor("#6B4CF0"),
        accentOn = Color.parseColor("#5B3FE0"),
    )

    /**
     * Falls back to MODE_BLACK both when the key is absent and when getString yields null.
     */
    fun mode(context: Context): String =
        context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)
            .getString(KEY, MODE_BLACK) ?: MODE_BLACK

    /**
     * Stores the string as given without checking it against the three constants, and apply()
     * writes it in the background.
     */
    fun setMode(context: Context, mode: String) {
        context.getSharedPreferences("glass_widget", Context.MODE_PRIVATE)
            .edit().putString(KEY, mode).apply()
    }

    fun palette(context: Context): Palette {
        val m = mode(context)
        // Light is chosen for MODE_LIGHT, and for any other non-black value when the system night
        // flag is not set. So "auto" on a phone in night mode gives BLACK, and an unknown stored
        // string behaves like auto.
        val light = m == MODE_LIGHT || (m != MODE_BLACK && (context.resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) != android.content.res.Configuration.UI_MODE_NIGHT_YES)
        return if (light) LIGHT else BLACK
    }

    /** The AlertDialog theme matching the palette's darkness. */
    fun dialogTheme(pal: Palette): Int =
        if (pal.isDark) android.R.style.Theme_Material_Dialog_Alert
        else android.R.style.Theme_Material_Light_Dialog_Alert

    /**
     * Paints the activity window + status/nav bars to the palette and sets the
     * status/nav-bar icon contrast.
     */
    fun applyWindow(activity: Activity, pal: Palette) {
        val w = activity.window
        // Fill the whole window with the page bg.
        w.setBackgroundDrawable(ColorDrawable(pal.bg))
        w.statusBarColor = pal.bg
        w.navigationBarColor = pal.bg
        // The insets controller path passes both light flags as the mask, so a dark palette clears
        // both flags and a light palette sets both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            w.insetsController?.setSystemBarsAppearance(
                if (!pal.isDark) (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS) else 0,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or
                    WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
            )
        } else {
            // Assigning systemUiVisibility replaces every flag on the decor view, not just the two
            // light-bar flags.
            @Suppress("DEPRECATION")
            w.decorView.systemUiVisibility = if (!pal.isDark)
                (View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) else 0
        }
    }
}
