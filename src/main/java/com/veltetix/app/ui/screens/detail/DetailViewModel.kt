/*
 * Loads one media item for a detail screen, reusing the cached detail when its id matches and
 * otherwise fetching it, then publishes all screen state through a single StateFlow. Once loaded,
 * it times the first episode of each playable line concurrently and may move the selection to the
 * fastest line, unless the user has already chosen one. Line indexes everywhere refer to play
 * sources that have at least one episode, so each method filters the same way. Playing stores the
 * chosen line name and speed, which the next load uses as its starting line.
 */
package com.veltetix.app.ui.screens.detail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.MediaCache
import com.veltetix.app.data.repository.MediaRepository
import com.veltetix.app.data.repository.SourceRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

class DetailViewModel(
    app: VelteTixApplication,
    private val vodId: String
) : ViewModel() {

    private val repository = app.mediaRepository
    private val sourceRepository = app.sourceRepository

    private val _uiState = MutableStateFlow(DetailUiState())
    val uiState: StateFlow<DetailUiState> = _uiState.asStateFlow()

    /**
     * Set by selectLine and switchToFastestLine so that a speed test finishing later does not
     * override the user's choice; retry does not reset it.
     */
    private var userPickedLine = false

    init {
        load()
    }

    private fun load() {
        viewModelScope.launch {
            // With no active source the key is the empty string.
            val key = sourceRepository.getActiveSource()?.key.orEmpty()
            val item = MediaCache.currentDetail?.takeIf { it.id == vodId }
                ?: repository.fetchDetail(vodId).getOrNull()?.firstOrNull()

            if (item == null) {
                _uiState.update {
                    it.copy(isLoading = false, errorMessage = "影片详情加载失败，请返回重试")
                }
                return@launch
            }

            MediaCache.put(item, key)
            val favorite = repository.isFavorite(item.id)
            val validLines = item.playSources.filter { it.episodes.isNotEmpty() }
            val fastest = repository.fastestLine(vodId)
            // indexOfFirst gives -1 when no line name matches or nothing was saved, so the first
            // valid line (0) is used instead.
            val initialLine = validLines.indexOfFirst { line ->
                line.name == fastest?.lineName
            }.coerceAtLeast(0)

            _uiState.update {
                it.copy(
                    isLoading = false,
                    item = item,
                    sourceKey = key,
                    selectedLine = initialLine,
                    isFavorite = favorite,
                    errorMessage = null
                )
            }
            // Runs only after the item is in state, because startSpeedTest reads it from there.
            startSpeedTest()
        }
    }

    private fun startSpeedTest() {
        val item = _uiState.value.item ?: return
        val lines = item.playSources.filter { it.episodes.isNotEmpty() }
        if (lines.isEmpty()) return

        viewModelScope.launch {
            _uiState.update { it.copy(speedTesting = true) }
            // Each line is timed in its own coroutine; a failed measurement counts as 0 rather
            // than cancelling the others.
            val speeds = lines.mapIndexed { index, source ->
                async {
                    val first = source.episodes.firstOrNull() ?: return@async index to 0L
                    val result = runCatching { repository.measureLineSpeed(first.url) }.getOrDefault(0L)
                    index to result
                }
            }.awaitAll().toMap()

            // The map has one entry per valid line, so for speeds {0=100000, 1=250000} the best
            // line is 1; -1 only arises if the map is empty.
            val bestLine = speeds.maxByOrNull { it.value }?.key ?: -1
            val bestSpeed = speeds[bestLine] ?: 0L
            _uiState.update { state ->
                val currentSpeed = speeds[state.selectedLine] ?: 0L
                // The current line counts as slow when the best one is more than twice as fast
                val isSlow = currentSpeed in 1..SLOW_THRESHOLD &&
                    bestSpeed > currentSpeed * 2
                // When the best line is picked automatically the slow hint is suppressed, since
                // the selection already moved.
                val autoSelect = !userPickedLine && bestLine >= 0 && bestSpeed > 0
                state.copy(
                    lineSpeeds = speeds,
                    bestLineIndex = bestLine,
                    speedTesting = false,
                    selectedLine = if (autoSelect) bestLine else state.selectedLine,
                    showSlowHint = isSlow && !autoSelect
                )
            }
        }
    }

    fun selectLine(index: Int) {
        userPickedLine = true
        // The episode resets to 0 because the episode index belongs to the previous line's list.
        _uiState.update { it.copy(selectedLine = index, selectedEpisode = 0, showSlowHint = false) }
    }

    fun selectEpisode(index: Int) {
        _uiState.update { it.copy(selectedEpisode = index) }
    }

    fun switchToFastestLine() {
        val best = _uiState.value.bestLineIndex
        if (best >= 0) {
            userPickedLine = true
            _uiState.update {
                it.copy(selectedLine = it.bestLineIndex, selectedEpisode = 0, showSlowHint = false)
            }
        }
    }

    fun onPlay(onLaunch: (lineIndex: Int, episodeIndex: Int) -> Unit) {
        val state = _uiState.value
        val item = state.item ?: return
        val validLines = item.playSources.filter { it.episodes.isNotEmpty() }
        // The speed is saved in the background and any error is discarded; onLaunch still runs
        // even if the selected index has no matching line.
        validLines.getOrNull(state.selectedLine)?.let { line ->
            val speed = state.lineSpeeds[state.selectedLine] ?: 0L
            viewModelScope.launch {
                runCatching { repository.saveFastestLine(item.id, line.name, speed) }
            }
        }
        onLaunch(state.selectedLine, state.selectedEpisode)
    }

    fun toggleFavorite() {
        val state = _uiState.value
        val item = state.item ?: return
        viewModelScope.launch {
            // The repository returns the new favorite state, which sets both the flag and the
            // toast text.
            val current = repository.toggleFavorite(item, state.sourceKey)
            _uiState.update {
                it.copy(isFavorite = current, toast = if (current) "已加入收藏" else "已取消收藏")
            }
        }
    }

    fun retry() {
        // userPickedLine is kept, so a manual choice still blocks auto-selection after reloading.
        _uiState.update { it.copy(isLoading = true, errorMessage = null) }
        load()
    }

    companion object {
        /**
         * Only speeds above zero and at most this value can trigger the slow hint.
         */
        private const val SLOW_THRESHOLD = 300_000L

        /**
         * Each created instance gets the given app and vodId and loads immediately from init.
         */
        fun factory(app: VelteTixApplication, vodId: String): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    DetailViewModel(app, vodId) as T
            }
    }
}
