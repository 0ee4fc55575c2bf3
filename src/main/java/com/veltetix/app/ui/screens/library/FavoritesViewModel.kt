/*
 * Turns the repository's favorites flow into screen state, and turns removals and opens into
 * repository calls or MediaItem values. Until the first emission, the list is empty.
 */
package com.veltetix.app.ui.screens.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.local.entity.FavoriteEntity
import com.veltetix.app.data.model.MediaItem
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Grid key: vodId is the table's primary key, so it is unique within the list. */
val FavoriteEntity.contentKey: String get() = vodId

class FavoritesViewModel(app: VelteTixApplication) : ViewModel() {

    private val repository = app.mediaRepository

    /**
     * WhileSubscribed(5000) keeps the upstream query alive for 5 s after the last collector
     * leaves, so a brief gap does not restart it.
     */
    val favorites: StateFlow<List<FavoriteEntity>> = repository.observeFavorites()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This overload only forwards the entity's vodId.
     */
    fun remove(entity: FavoriteEntity) = remove(entity.vodId)

    fun remove(vodId: String) {
        // The delete runs in viewModelScope, so it is cancelled if the ViewModel is cleared before
        // it finishes.
        viewModelScope.launch { repository.removeFavorite(vodId) }
    }

    /** 与历史页相同：详情页按 id 从片源加载。 */
    fun rememberAndOpen(entity: FavoriteEntity): MediaItem =
        MediaItem(id = entity.vodId, title = entity.title, poster = entity.poster, remarks = entity.remarks)

    companion object {
        // The factory ignores modelClass and always builds a FavoritesViewModel, so it must only
        // be asked for that class.
        fun factory(app: VelteTixApplication): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = FavoritesViewModel(app) as T
        }
    }
}
