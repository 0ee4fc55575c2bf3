/*
 * Fills a TV lazy grid with a focusable button for each KEYS entry, and a press appends that
 * entry's character and then searches.
 */
package com.veltetix.app.ui.screens.search

import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.grid.TvLazyGridScope
import com.veltetix.app.ui.components.TvFocusableButton

internal class KeyGridContent(
    private val firstKeyFocus: FocusRequester,
    private val viewModel: SearchViewModel
) : (TvLazyGridScope) -> Unit {
    override fun invoke(grid: TvLazyGridScope) {
        // Each KEYS entry is also its item key, so entries must be distinct.
        grid.items(KEYS.size, key = { KEYS[it] }) { idx ->
            TvFocusableButton(
                KEYS[idx],
                {
                    // Appending comes first so that the search sees the new character.
                    viewModel.appendChar(KEYS[idx])
                    viewModel.search()
                },
                // Only the first key receives the initial focus
                if (idx == 0) Modifier.focusRequester(firstKeyFocus) else Modifier,
                height = 46.dp,
                minWidth = 0.dp
            )
        }
    }
}
