/*
 * Fills the whole screen with a vertical gradient that goes from TvBackground to a fixed dark
 * colour in the middle and back to TvBackground at the bottom. The caller's content is then inset
 * by the standard horizontal and vertical screen padding.
 */
package com.veltetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvBackground

/**
 * Contenedor de pantalla reutilizable para TV.
 * Fondo gradiente oscuro + padding estándar.
 */
@Composable
fun TvScreenContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // The padding is applied after the background, so the gradient also covers the margin while
    // only the content is inset.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                brush = Brush.verticalGradient(
                    colors = listOf(
                        TvBackground,
                        Color(0xFF0C0E12),
                        TvBackground
                    )
                )
            )
            .padding(
                horizontal = TvDimens.ScreenPaddingH,
                vertical = TvDimens.ScreenPaddingV
            )
    ) {
        // content has no BoxScope receiver, so it cannot use align, and several children stack at
        // the top-left.
        content()
    }
}
