/*
 * Draws a single-line, pill-shaped TV button whose fill and text color show a selected or
 * highlighted state. Focus is shown by an elevation effect and a white border, both driven by one
 * shared focus state. Clicks go straight to onClick with no ripple.
 */
package com.veltetix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvAccentSecondary
import com.veltetix.app.ui.theme.TvBorderFocusedWhite
import com.veltetix.app.ui.theme.TvSurface
import com.veltetix.app.ui.theme.TvTextPrimary

/**
 * Focusable pill button for TV.
 * Uses direct clickable + focus effect and border focus feedback.
 */
@Composable
fun TvFocusableButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    height: Dp = 44.dp,
    horizontalPadding: Dp = 20.dp,
    maxWidth: Dp = Dp.Unspecified,
    highlighted: Boolean = false,
    minWidth: Dp = Dp.Unspecified
) {
    val focusState = rememberTvFocusState()
    val interactionSource = remember { MutableInteractionSource() }
    // Corners are given in percent, so 50 rounds both ends fully at any width.
    val pillShape = RoundedCornerShape(50)
    // selected is checked before highlighted, so when both are true the cyan tint is used. The
    // text color below follows the same rule.
    val pillSurface = when {
        selected -> TvAccentCyan.copy(alpha = 0.16f)
        highlighted -> TvAccentSecondary.copy(alpha = 0.16f)
        else -> TvSurface
    }
    val pillText = when {
        selected -> TvAccentCyan
        highlighted -> TvAccentSecondary
        else -> TvTextPrimary
    }

    // Width is capped only when maxWidth is set. A label longer than the cap ends in an ellipsis
    // in the Text below.
    val measuredModifier = if (maxWidth != Dp.Unspecified) {
        modifier.widthIn(max = maxWidth)
    } else {
        modifier
    }

    // Modifier order matters here. clip comes before background, so the fill takes the pill shape.
    // The border is drawn over the fill. clickable sits outside the padding, so the whole pill
    // takes clicks. An Unspecified minWidth sets no minimum width.
    Box(
        modifier = measuredModifier
            .defaultMinSize(minWidth = minWidth, minHeight = height)
            .tvFocusEffect(
                focusState = focusState,
                shape = pillShape,
                focusedElevation = 12.dp
            )
            .clip(pillShape)
            .background(pillSurface)
            .tvFocusBorder(
                focusState = focusState,
                shape = pillShape,
                focusedColor = TvBorderFocusedWhite,
                focusedWidth = 2.dp
            )
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = horizontalPadding, vertical = 10.dp),
        contentAlignment = Alignment.Center
    ) {
        // The selected state is marked by bold weight as well as by color.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = pillText,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
