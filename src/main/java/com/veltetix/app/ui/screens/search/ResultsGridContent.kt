package com.veltetix.app.ui.screens.search

import androidx.compose.runtime.State
import androidx.tv.foundation.lazy.grid.TvLazyGridScope
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.screens.home.components.PosterCard

internal class ResultsGridContent(
    private val state: State<SearchUiState>,
    private val onOpenDetail: (MediaItem) -> Unit
) : (TvLazyGridScope) -> Unit {
    override fun invoke(grid: TvLazyGridScope) {
        // Size and items are read from the same state at invocation, with the key built from id
        // and position, "#" between them so that no two cells join into the same key.
        grid.items(
            state.value.results.size,
            key = { "${state.value.results[it].id}#$it" }
        ) { idx ->
            val item = state.value.results[idx]
            // Passes the item captured for this cell, not a later lookup by index.
            PosterCard(item, onClick = { onOpenDetail(item) })
        }
    }
}
