/*
 * Defines the fixed ARGB colors of the dark TV palette (backgrounds, accents, text, borders,
 * poster placeholders and scrims), which the theme's color scheme draws from.
 */
package com.veltetix.app.ui.theme

import androidx.compose.ui.graphics.Color

val TvBackground = Color(0xFF07080A)
val TvSurface = Color(0xFF14161A)
val TvSurfaceVariant = Color(0xFF1F2229)
val TvSurfaceElevated = Color(0xFF23262E)

val TvAccent = Color(0xFFFF5252)
val TvAccentSecondary = Color(0xFFFFB74D)
val TvAccentCyan = Color(0xFF00E5FF)

val TvTextPrimary = Color(0xFFF5F6F8)
val TvTextSecondary = Color(0xFF9BA1AC)
val TvTextDisabled = Color(0xFF5C616B)

val TvBorderIdle = Color(0x33FFFFFF)
/**
 * Refers to the cyan accent, so editing TvAccentCyan also changes the focused border color.
 */
val TvBorderFocused = TvAccentCyan
val TvBorderFocusedWhite = Color(0xFFFFFFFF)

val TvBlack = Color(0xFF000000)
val TvPosterPlaceholderStart = Color(0xFF1B1E24)
val TvPosterPlaceholderEnd = Color(0xFF0E1013)

val TvScrimTransparent = Color(0x00000000)
val TvScrimSolid = Color(0xE6000000)
val TvBadgeBackground = Color(0xCC0B0D10)
