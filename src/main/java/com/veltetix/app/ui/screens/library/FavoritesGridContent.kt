/*
 * Fills a TV lazy grid with one FavoriteCard per favorite, reading the list through a Compose
 * State at each access. Opening a card turns the favorite into a MediaItem for the detail
 * callback, and removing it calls the view model with its vodId.
 */
package com.veltetix.app.ui.screens.library

import androidx.compose.runtime.State
import androidx.tv.foundation.lazy.grid.TvLazyGridScope

import com.veltetix.app.data.local.entity.FavoriteEntity
import com.veltetix.app.data.model.MediaItem

private class FavoritesGridContent(
    private val favorites: State<List<FavoriteEntity>>,
    private val onOpenDetail: (MediaItem) -> Unit,
    private val viewModel: FavoritesViewModel
) : (TvLazyGridScope) -> Unit {
    override fun invoke(scope: TvLazyGridScope) {
        // Items are keyed by vodId, so each card keeps its identity when the list changes, and
        // keys must be unique.
        scope.items(
            count = favorites.value.size,
            key = { favorites.value[it].vodId }
        ) { i ->
            val fav = favorites.value[i]
            FavoriteCard(
                entity = fav,
                onOpen = {
                    onOpenDetail(
                        MediaItem(
                            id = fav.vodId,
                            title = fav.title,
                            poster = fav.poster,
                            remarks = fav.remarks
                        )
                    )
                },
                onRemove = { viewModel.remove(fav.vodId) }
            )
        }
    }
}
