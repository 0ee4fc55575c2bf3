/*
 * Groups shared TV layout sizes: screen padding, focus scale and border, corner radii, grid
 * columns and spacing, and top bar height.
 */
package com.veltetix.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

object TvDimens {
    val ScreenPaddingH: Dp = 32.dp
    val ScreenPaddingV: Dp = 24.dp

    const val FocusScale = 1.08f
    val FocusBorderWidth: Dp = 2.dp
    val FocusAnimationMs = 160

    val CardCorner: Dp = 14.dp
    val PosterCorner: Dp = 10.dp

    const val GridColumns = 6
    val GridSpacing: Dp = 14.dp

    val TopBarHeight: Dp = 56.dp
    val IdleBorderWidth: Dp = 1.dp
}
