/*
 * Gives focusable TV elements animated focus visuals driven by one shared flag.
 * rememberTvFocusState keeps a TvFocusState across recompositions. tvFocusEffect writes that flag
 * from onFocusChanged and animates scale, shadow elevation and z-order from it. tvFocusBorder only
 * reads the flag to animate border color and width, so pass the same state to both modifiers for
 * the border to follow focus. Every animation uses the same tween length, so all the parts move
 * together.
 */
package com.veltetix.app.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.veltetix.app.ui.theme.TvBorderFocused
import com.veltetix.app.ui.theme.TvBorderIdle
import com.veltetix.app.ui.theme.TvDimens

/** Creates and remembers TV focus state for a single focusable element. */
@Composable
fun rememberTvFocusState(): TvFocusState = remember { TvFocusState() }

/** Applies the focus treatment: animated scale, shadow elevation and z-order while focused. */
fun Modifier.tvFocusEffect(
    focusState: TvFocusState,
    shape: Shape = RoundedCornerShape(TvDimens.CardCorner),
    scaleWhenFocused: Float = TvDimens.FocusScale,
    focusedElevation: Dp = 18.dp,
    idleElevation: Dp = 1.dp,
): Modifier = composed {
    // Moves between 1 and scaleWhenFocused. With 1.1 passed, gaining focus animates the scale from
    // 1 to 1.1 over FocusAnimationMs, and losing focus animates it back.
    val focusedScale by animateFloatAsState(
        targetValue = if (focusState.isFocused) scaleWhenFocused else 1f,
        animationSpec = tween(TvDimens.FocusAnimationMs),
        label = "tvFocusScale",
    )
    // With the defaults, the shadow eases from 1.dp when idle to 18.dp when focused.
    val elevation by animateDpAsState(
        targetValue = if (focusState.isFocused) focusedElevation else idleElevation,
        animationSpec = tween(TvDimens.FocusAnimationMs),
        label = "tvFocusElevation",
    )

    // zIndex 1 draws the focused element above its siblings, so its enlarged bounds and shadow are
    // not covered. graphicsLayer scaling changes only drawing, so neighbours keep their layout.
    this
        .zIndex(if (focusState.isFocused) 1f else 0f)
        .graphicsLayer {
            scaleX = focusedScale
            scaleY = focusedScale
        }
        .onFocusChanged { focusState.isFocused = it.isFocused }
        .shadow(
            elevation = elevation,
            shape = shape,
            clip = false,
        )
}

/** Draws a border whose color and width animate with the focus state. */
fun Modifier.tvFocusBorder(
    focusState: TvFocusState,
    shape: Shape = RoundedCornerShape(TvDimens.CardCorner),
    focusedColor: Color = TvBorderFocused,
    idleColor: Color = TvBorderIdle,
    focusedWidth: Dp = TvDimens.FocusBorderWidth,
    idleWidth: Dp = TvDimens.IdleBorderWidth,
): Modifier = composed {
    val borderColor by animateColorAsState(
        targetValue = if (focusState.isFocused) focusedColor else idleColor,
        animationSpec = tween(TvDimens.FocusAnimationMs),
        label = "tvFocusBorderColor",
    )
    val borderWidth by animateDpAsState(
        targetValue = if (focusState.isFocused) focusedWidth else idleWidth,
        animationSpec = tween(TvDimens.FocusAnimationMs),
        label = "tvFocusBorderWidth",
    )

    // Width and color come from the animated states, so the border eases between its idle and
    // focused styles.
    border(
        width = borderWidth,
        color = borderColor,
        shape = shape,
    )
}
