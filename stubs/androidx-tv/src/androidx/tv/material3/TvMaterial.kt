// Stand-in for androidx.tv:tv-material (not served by any registry here): only the members this app calls.
// The theme carries the TV colour scheme (with its border colours) and hands the rest on to Compose material3.
package androidx.tv.material3

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit

typealias Typography = androidx.compose.material3.Typography

class ColorScheme(
    val material: androidx.compose.material3.ColorScheme,
    val border: Color,
    val borderVariant: Color,
) {
    /**
     * Only surface is exposed from the material scheme here, while the TV library's ColorScheme
     * offers every colour role as its own property.
     */
    val surface: Color get() = material.surface
}

/**
 * Every colour is required here, whereas the TV library's darkColorScheme gives each one a
 * default.
 */
fun darkColorScheme(
    primary: Color,
    onPrimary: Color,
    primaryContainer: Color,
    onPrimaryContainer: Color,
    secondary: Color,
    onSecondary: Color,
    background: Color,
    onBackground: Color,
    surface: Color,
    onSurface: Color,
    surfaceVariant: Color,
    onSurfaceVariant: Color,
    error: Color,
    border: Color,
    borderVariant: Color,
) = ColorScheme(
    androidx.compose.material3.darkColorScheme(
        primary = primary, onPrimary = onPrimary,
        primaryContainer = primaryContainer, onPrimaryContainer = onPrimaryContainer,
        secondary = secondary, onSecondary = onSecondary,
        background = background, onBackground = onBackground,
        surface = surface, onSurface = onSurface,
        surfaceVariant = surfaceVariant, onSurfaceVariant = onSurfaceVariant,
        error = error,
    ),
    border = border,
    borderVariant = borderVariant,
)

private val LocalColorScheme = staticCompositionLocalOf<ColorScheme?> { null }

object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable
        get() = LocalColorScheme.current ?: error("androidx.tv.material3.MaterialTheme is not set")

    val typography: Typography
        @Composable @ReadOnlyComposable
        get() = androidx.compose.material3.MaterialTheme.typography
}

@Composable
fun MaterialTheme(
    colorScheme: ColorScheme,
    typography: Typography,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalColorScheme provides colorScheme) {
        androidx.compose.material3.MaterialTheme(
            colorScheme = colorScheme.material,
            typography = typography,
            content = content,
        )
    }
}

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontWeight: FontWeight? = null,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
    overflow: TextOverflow = TextOverflow.Clip,
    style: TextStyle = androidx.compose.material3.LocalTextStyle.current,
) = androidx.compose.material3.Text(
    text = text,
    modifier = modifier,
    color = color,
    fontSize = fontSize,
    fontWeight = fontWeight,
    maxLines = maxLines,
    textAlign = textAlign,
    overflow = overflow,
    style = style,
)
