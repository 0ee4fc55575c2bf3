/*
 * Draws a clickable card whose look follows its focus state. A single remembered focus state is
 * passed to both the effect and the border modifiers, and a side effect reports each focus change
 * to the caller. Clicks run onClick with no default press indication.
 */
package com.veltetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme

import com.veltetix.app.ui.theme.TvDimens

/**
 * Tarjeta interactiva con efecto de foco.
 */
@Composable
fun TvFocusableCard(
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(TvDimens.CardCorner),
    backgroundColor: Color = MaterialTheme.colorScheme.surface,
    focusScale: Float = TvDimens.FocusScale,
    onClick: () -> Unit,
    onFocusStateChanged: (Boolean) -> Unit = {},
    content: @Composable BoxScope.() -> Unit
) {
    // This one state object is shared by tvFocusEffect and tvFocusBorder and drives the
    // LaunchedEffect key, so all three see the same focus value.
    val focusState = rememberTvFocusState()
    // It is remembered so the same source survives recomposition.
    val interactionSource = remember { MutableInteractionSource() }

    // Notificar cambio de foco
    LaunchedEffect(focusState.isFocused) {
        // The effect is keyed on isFocused, so it runs on first composition and again on every
        // change. The caller therefore gets the starting value as well as each later change.
        onFocusStateChanged(focusState.isFocused)
    }

    // tvFocusEffect comes before clip, so its output is not cut by the shape. Clip comes before
    // background, so the fill keeps the rounded corners.
    Box(
        modifier = modifier
            .tvFocusEffect(focusState, shape, focusScale)
            .clip(shape)
            .background(backgroundColor)
            .tvFocusBorder(focusState, shape)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            ),
        content = content
    )
}
