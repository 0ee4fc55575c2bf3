/*
 * Fills a TV lazy grid with one HistoryCard per watch-history entry, read through a Compose State.
 * Opening a card passes a MediaItem with id, title and poster to the detail callback, and deleting
 * calls the view model with the entry's vodId.
 */
package com.veltetix.app.ui.screens.library

import androidx.compose.runtime.State
import androidx.tv.foundation.lazy.grid.TvLazyGridScope

import com.veltetix.app.data.local.entity.WatchHistoryEntity
import com.veltetix.app.data.model.MediaItem

private class HistoryGridContent(
    private val history: State<List<WatchHistoryEntity>>,
    private val onOpenDetail: (MediaItem) -> Unit,
    private val viewModel: HistoryViewModel
) : (TvLazyGridScope) -> Unit {
    override fun invoke(scope: TvLazyGridScope) {
        // Keying by vodId assumes one history entry per title, since a repeated vodId would be a
        // duplicate key.
        scope.items(
            count = history.value.size,
            key = { history.value[it].vodId }
        ) { i ->
            val item = history.value[i]
            // The MediaItem built here carries no remarks, unlike the one built in the favorites
            // grid.
            HistoryCard(
                entity = item,
                onOpen = {
                    onOpenDetail(
                        MediaItem(
                            id = item.vodId,
                            title = item.title,
                            poster = item.poster
                        )
                    )
                },
                onDelete = { viewModel.delete(item.vodId) }
            )
        }
    }
}
