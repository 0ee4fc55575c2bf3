/*
 * Draws one OSD choice as a TV button, marked selected when its index equals selectedIndex, and
 * passes that index to onSelect on click.
 */
package com.veltetix.app.ui.screens.player

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.veltetix.app.ui.components.TvFocusableButton

class OsdChipRowItem(
    private val items: List<String>,
    private val selectedIndex: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(column: TvLazyListItemScope, index: Int) {
        // index must be within items, or the lookup throws.
        val label = items[index]
        TvFocusableButton(
            text = label,
            onClick = { onSelect(index) },
            selected = index == selectedIndex,
            height = 34.dp,
            horizontalPadding = 14.dp
        )
    }
}
