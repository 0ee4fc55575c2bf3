/*
 * Wraps content in a TV Material theme that always uses one dark color scheme and TvTypography,
 * with no light variant.
 */
package com.veltetix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.darkColorScheme

/**
 * Maps palette colors onto scheme roles; error reuses TvAccent, so errors and primary elements
 * share one color.
 */
private val TvDarkColorScheme =
    darkColorScheme(
        primary = TvAccent,
        onPrimary = TvBlack,
        primaryContainer = TvSurfaceVariant,
        onPrimaryContainer = TvTextPrimary,
        secondary = TvAccentSecondary,
        onSecondary = TvBlack,
        background = TvBackground,
        onBackground = TvTextPrimary,
        surface = TvSurface,
        onSurface = TvTextPrimary,
        surfaceVariant = TvSurfaceVariant,
        onSurfaceVariant = TvTextSecondary,
        error = TvAccent,
        border = TvBorderFocused,
        borderVariant = TvBorderIdle,
    )

@Composable
fun VelteTixTheme(content: @Composable () -> Unit) {
    // Passes the caller's content through unchanged, and the composables inside read these values
    // through MaterialTheme.
    MaterialTheme(
        colorScheme = TvDarkColorScheme,
        typography = TvTypography,
        content = content,
    )
}
