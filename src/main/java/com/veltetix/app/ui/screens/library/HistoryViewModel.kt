/*
 * Turns the repository's watch-history flow into screen state, with clear-all and per-item delete
 * launched on viewModelScope. An empty list stands in until the repository first emits.
 */
package com.veltetix.app.ui.screens.library

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.local.entity.WatchHistoryEntity
import com.veltetix.app.data.model.MediaItem
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/** Grid key: vodId is the table's primary key, so it is unique within the list. */
val WatchHistoryEntity.recordKey: String get() = vodId

class HistoryViewModel(app: VelteTixApplication) : ViewModel() {

    private val repository = app.mediaRepository

    /**
     * The upstream query stays subscribed for 5 s after collection stops, so a quick return to the
     * screen reuses it.
     */
    val history: StateFlow<List<WatchHistoryEntity>> = repository.observeHistory()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Clears the whole history in one repository call; nothing here asks for confirmation.
     */
    fun clearAll() {
        viewModelScope.launch { repository.clearHistory() }
    }

    /**
     * remove and delete do the same work; remove just takes the entity.
     */
    fun remove(entity: WatchHistoryEntity) = delete(entity.vodId)

    fun delete(vodId: String) {
        viewModelScope.launch { repository.deleteHistory(vodId) }
    }

    /** 详情页只凭 id 打开；DetailViewModel 只复用同 id 的缓存，否则按 id 向片源请求详情。 */
    fun rememberAndOpen(entity: WatchHistoryEntity): MediaItem =
        MediaItem(id = entity.vodId, title = entity.title, poster = entity.poster)

    companion object {
        // Always builds a HistoryViewModel whatever modelClass asks for.
        fun factory(app: VelteTixApplication): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HistoryViewModel(app) as T
        }
    }
}
