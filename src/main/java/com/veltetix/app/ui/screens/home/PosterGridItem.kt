/*
 * Renders one poster cell of a TV lazy grid, looked up in HomeUiState by index. It routes that
 * cell's focus and click events to the supplied callbacks.
 */
package com.veltetix.app.ui.screens.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope

import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.screens.home.components.PosterCard

class PosterGridItem(
    private val state: HomeUiState,
    private val firstPosterFocus: FocusRequester,
    private val onPosterFocused: (Int, Int) -> Unit,
    private val onClick: (MediaItem) -> Unit
) {
    @Composable
    operator fun invoke(items: TvLazyGridItemScope, index: Int) {
        // Index must lie within state.items, because an out-of-range index throws.
        val item = state.items[index]
        // Focusing index 3 of 20 calls onPosterFocused(3, 20). A click passes the item read above.
        PosterCard(
            item = item,
            modifier = if (index == 0) {
                // Only the cell at index 0 carries the requester, so requesting firstPosterFocus
                // moves focus to it.
                Modifier.focusRequester(firstPosterFocus)
            } else {
                Modifier
            },
            onFocus = { 
                onPosterFocused(index, state.items.size)
            },
            onClick = { onClick(item) }
        )
    }
}
