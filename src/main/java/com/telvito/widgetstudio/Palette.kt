package com.telvito.widgetstudio

/**
 * Widget color palette: a dark/light flag and the colors used to draw a widget.
 */
class Palette(
    val isDark: Boolean,
    val bg: Int,        // canvas background
    val surface: Int,   // cards, tiles
    val surface2: Int,  // secondary surfaces
    val stroke: Int,    // hairlines / borders
    val text: Int,      // primary text
    val textSub: Int,   // secondary text
    val textMuted: Int, // tertiary / hints
    val accent: Int,    // accent color
    val accentText: Int // label/number drawn ON the accent
)
