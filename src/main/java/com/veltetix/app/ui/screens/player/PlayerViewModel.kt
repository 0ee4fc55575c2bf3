/*
 * Drives one ExoPlayer for a single title: on construction it loads the detail, from MediaCache or
 * the repository, then picks a line and episode and starts playback. A Player.Listener and a 500
 * ms ticker copy player state into one PlayerUiState flow, which every user action also reads and
 * updates. Progress is saved through the repository when the ticker sees 5 seconds of progress or
 * a backward jump, when the last episode ends, and on release. A system MediaSession mirrors play
 * and pause state. releasePlayer stops the jobs and frees the player and the session, and
 * onCleared calls it.
 */
package com.veltetix.app.ui.screens.player

import android.media.session.MediaSession
import android.media.session.PlaybackState
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.MediaCache
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.repository.MediaRepository
import com.veltetix.app.player.TvPlayerEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * startLine and startEpisode are clamped in prepare to the available range, so out-of-range values
 * fall back to the first or last line and episode.
 */
class PlayerViewModel(
    app: VelteTixApplication,
    private val vodId: String,
    private val startLine: Int,
    private val startEpisode: Int
) : ViewModel() {

    private val repository: MediaRepository = app.mediaRepository
    /**
     * Read once at construction, so every history entry saved by this view model uses this key
     * even if the cache's key changes later.
     */
    private val sourceKey = MediaCache.currentSourceKey

    private val _uiState = MutableStateFlow(PlayerUiState())
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    /** ExoPlayer 实例 */
    val player: ExoPlayer = TvPlayerEngine.create(app)

    private var mediaItem: MediaItem? = null
    private var tickerJob: Job? = null
    private var toastJob: Job? = null
    /**
     * Starting at -1 means the first save happens once position reaches 4999 ms, because 4999 -
     * (-1) = 5000.
     */
    private var lastSavedPosition = -1L

    /** 系统媒体会话 */
    private var mediaSession: MediaSession? = null

    /**
     * Errors from the session are swallowed. When session creation failed, mediaSession is null
     * and this returns without doing anything.
     */
    private fun updateMediaSession(isPlaying: Boolean, positionMs: Long) {
        runCatching {
            val session = mediaSession ?: return
            val state = if (isPlaying) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED
            val playbackState = PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SEEK_TO or
                        PlaybackState.ACTION_FAST_FORWARD or PlaybackState.ACTION_REWIND
                )
                .setState(state, positionMs, 1f)
                .build()
            session.setPlaybackState(playbackState)
        }
    }

    private val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            _uiState.update {
                it.copy(
                    isPlaying = player.isPlaying,
                    isBuffering = playbackState == Player.STATE_BUFFERING,
                    ended = playbackState == Player.STATE_ENDED
                )
            }
            updateMediaSession(player.isPlaying, player.currentPosition)
            // Reaching STATE_ENDED triggers the auto-advance to the next episode.
            if (playbackState == Player.STATE_ENDED) {
                onPlaybackEnded()
            }
            // Duration is read on READY because before that ExoPlayer reports C.TIME_UNSET, which
            // is negative. coerceAtLeast(0) turns any negative value into 0.
            if (playbackState == Player.STATE_READY) {
                _uiState.update {
                    it.copy(durationMs = player.duration.coerceAtLeast(0), isLoading = false)
                }
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            _uiState.update { it.copy(isPlaying = isPlaying) }
            updateMediaSession(isPlaying, player.currentPosition)
        }

        // isPlaying is left as it is. The message asks the user to switch line, and retry or
        // selectLine start a new load.
        override fun onPlayerError(error: PlaybackException) {
            _uiState.update {
                it.copy(
                    isBuffering = false,
                    errorMessage = "播放出错：${error.errorCodeName}，可尝试切换其他线路",
                    isLoading = false
                )
            }
        }
    }

    /**
     * The listener is attached before prepare is launched, so state changes from the first play
     * call reach the UI state.
     */
    init {
        // 创建系统媒体会话
        runCatching {
            val session = MediaSession(app, "VelteTixSession")
            session.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            session.isActive = true
            mediaSession = session
        }

        player.addListener(listener)
        viewModelScope.launch { prepare() }
    }

    /** 准备媒体：读取详情 → 解析线路 → 开始播放 */
    private suspend fun prepare() {
        // direct_* 临时缓存 key 不走接口
        if (MediaCache.currentDetail == null && vodId.startsWith("direct_")) {
            // direct_ ids can only come from the cache. Once the cached detail is gone they cannot
            // be fetched again, so loading stops here.
            _uiState.update { it.copy(errorMessage = "播放已中断，请返回后重新推送", isLoading = false) }
            return
        }
        // The cached detail wins. Otherwise the first item of fetchDetail is used, and both a
        // failed result and an empty list end up as null.
        val media = MediaCache.currentDetail
            ?: repository.fetchDetail(vodId).getOrNull()?.firstOrNull()

        if (media == null) {
            _uiState.update { it.copy(errorMessage = "找不到影片信息，请返回重试", isLoading = false) }
            return
        }
        mediaItem = media

        // Lines without episodes are dropped. Every line index kept in the UI state refers to this
        // filtered list, not to media.playSources.
        val lines = media.playSources.filter { it.episodes.isNotEmpty() }
        if (lines.isEmpty()) {
            _uiState.update {
                it.copy(title = media.title, errorMessage = "该影片没有可播放的线路", isLoading = false)
            }
            return
        }

        // For example, startLine 5 with 3 lines becomes 2, and -1 becomes 0. The same clamping
        // applies to the episode index below.
        val lineIndex = startLine.coerceIn(0, lines.size - 1)
        val episodes = lines[lineIndex].episodes
        val episodeIndex = startEpisode.coerceIn(0, episodes.size - 1)

        _uiState.update {
            it.copy(
                title = media.title,
                lines = lines,
                currentLineIndex = lineIndex,
                lineName = lines[lineIndex].name,
                episodes = episodes,
                currentEpisodeIndex = episodeIndex,
                isLoading = true
            )
        }
        // The first episode always starts from position 0, even when saved history exists.
        play(episodes[episodeIndex].url, resumePositionMs = 0L)
        // The ticker starts only after a successful prepare, so no progress is saved for a title
        // that failed to load.
        startTicker()
    }

    private fun play(url: String, resumePositionMs: Long) {
        // A blank URL is ignored without touching the state, so any loading flag already set stays
        // as it is.
        if (url.isBlank()) return
        _uiState.update { it.copy(errorMessage = null, isLoading = true, ended = false) }
        player.setMediaItem(
            androidx.media3.common.MediaItem.fromUri(url)
        )
        player.prepare()
        // The seek is issued after prepare so the resume offset applies to the new media item.
        if (resumePositionMs > 0) player.seekTo(resumePositionMs)
        player.playWhenReady = true
    }

    /** 周期刷新播放进度 + 自动保存历史 */
    private fun startTicker() {
        tickerJob?.cancel()
        // The ticker runs in viewModelScope, so it reads the player on the same thread as the
        // listener callbacks.
        tickerJob = viewModelScope.launch {
            while (isActive) {
                delay(500)
                val pos = player.currentPosition.coerceAtLeast(0)
                val duration = player.duration.coerceAtLeast(0)
                val buffered = player.bufferedPercentage.coerceIn(0, 100)
                _uiState.update {
                    it.copy(
                        positionMs = pos,
                        durationMs = duration,
                        bufferedPercent = buffered
                    )
                }
                // 进度前进 5 秒以上或回退时保存一次进度
                if (pos - lastSavedPosition >= 5_000 || pos < lastSavedPosition) {
                    // For example, with the last save at 10000 ms, position 14999 does not save
                    // and 15000 does. A seek back to 3000 saves at once because 3000 < 10000.
                    saveHistory(pos, duration)
                }
            }
        }
    }

    private fun saveHistory(position: Long, duration: Long) {
        val media = mediaItem ?: return
        val state = _uiState.value
        // Nothing is saved without a media item and a valid current episode. In that case
        // lastSavedPosition keeps its old value, so the ticker tries again on the next tick.
        val episode = state.episodes.getOrNull(state.currentEpisodeIndex) ?: return
        lastSavedPosition = position
        repository.saveHistoryInBackground(
            media,
            sourceKey,
            state.lineName,
            episode.name,
            state.currentEpisodeIndex,
            position,
            duration
        )
    }

    // --- 用户操作 ---

    /** 播放/暂停 */
    fun togglePlayPause() {
        // The state is set right away from player.isPlaying. onIsPlayingChanged corrects it later
        // if playback does not actually start.
        if (player.isPlaying) player.pause() else player.play()
        _uiState.update { it.copy(isPlaying = player.isPlaying) }
    }

    /** 显示/隐藏 OSD */
    fun setOsdVisible(visible: Boolean) {
        // Showing or hiding the OSD always discards any pending seek preview.
        _uiState.update { it.copy(osdVisible = visible, seekPreviewMs = null) }
    }

    fun toggleOsd() {
        setOsdVisible(!_uiState.value.osdVisible)
    }

    /** 快进/快退预览：累加 delta 毫秒，commitSeek 时再真正 seek */
    fun previewSeek(deltaMs: Long) {
        val state = _uiState.value
        // When the duration is still unknown, there is no upper clamp. Example: at 30000 ms, two
        // deltas of -10000 give 10000, and a further -20000 gives 0 after clamping.
        val duration = if (state.durationMs > 0) state.durationMs else Long.MAX_VALUE
        val base = state.seekPreviewMs ?: state.positionMs
        val target = (base + deltaMs).coerceIn(0L, duration)
        _uiState.update { it.copy(seekPreviewMs = target, osdVisible = true) }
    }

    /** 确认进度预览 */
    fun commitSeek() {
        val target = _uiState.value.seekPreviewMs ?: return
        // positionMs is set to the target so the UI does not jump back to the old position before
        // the next tick.
        player.seekTo(target)
        _uiState.update { it.copy(seekPreviewMs = null, positionMs = target) }
    }

    /** 切换选集 */
    fun selectEpisode(index: Int) {
        // An out-of-range index is ignored. The new episode always starts at 0.
        val episode = _uiState.value.episodes.getOrNull(index) ?: return
        _uiState.update { it.copy(currentEpisodeIndex = index) }
        play(episode.url, resumePositionMs = 0L)
        showToast("正在播放：${episode.name}")
    }

    /** 切换线路（保持当前集数与进度） */
    fun selectLine(index: Int) {
        val state = _uiState.value
        val line = state.lines.getOrNull(index) ?: return
        // Selecting the current line does nothing. Use retry to reload the same source.
        if (index == state.currentLineIndex) return
        // The episode index is clamped to the new line's length, so episode index 7 on a line with
        // 5 episodes becomes 4.
        val newEpisodeIndex = state.currentEpisodeIndex.coerceIn(0, (line.episodes.size - 1).coerceAtLeast(0))
        val episode = line.episodes.getOrNull(newEpisodeIndex) ?: return
        // The position is captured before the state update and passed as the resume offset, so
        // playback continues at the same point on the new source.
        val savedPosition = state.positionMs
        _uiState.update {
            it.copy(
                currentLineIndex = index,
                lineName = line.name,
                episodes = line.episodes,
                currentEpisodeIndex = newEpisodeIndex,
                errorMessage = null
            )
        }
        play(episode.url, resumePositionMs = savedPosition)
        showToast("已切换线路：${line.name}")
    }

    /** 线路一键切换 */
    fun switchToNextLine() {
        val state = _uiState.value
        if (state.lines.size <= 1) {
            showToast("只有一条线路，无法切换")
            return
        }
        // The index wraps around: with 3 lines, index 2 moves to 0.
        val next = (state.currentLineIndex + 1) % state.lines.size
        selectLine(next)
    }

    fun setSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
        _uiState.update { it.copy(speed = speed) }
    }

    fun setAspect(aspect: PlayerAspect) {
        _uiState.update { it.copy(aspect = aspect) }
    }

    /** 播放结束 → 自动播放下一集 */
    private fun onPlaybackEnded() {
        val state = _uiState.value
        val nextIndex = state.currentEpisodeIndex + 1
        if (nextIndex < state.episodes.size) {
            showToast("本集结束，正在播放下一集…")
            selectEpisode(nextIndex)
        } else {
            // Saving with position equal to duration records the final episode as watched to the
            // end.
            saveHistory(state.durationMs, state.durationMs)
            showToast("全部剧集已播放完毕")
        }
    }

    /**
     * Each new toast cancels the previous timer, so the latest message always stays visible for
     * the full 2200 ms.
     */
    fun showToast(message: String) {
        _uiState.update { it.copy(toast = message) }
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(2200)
            _uiState.update { it.copy(toast = null) }
        }
    }

    fun clearError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    fun retry() {
        val state = _uiState.value
        val episode = state.episodes.getOrNull(state.currentEpisodeIndex) ?: return
        // Playback resumes from the last position written by the ticker or by commitSeek.
        play(episode.url, resumePositionMs = state.positionMs)
    }

    /** 立即保存一次进度 */
    fun saveProgressNow() {
        val state = _uiState.value
        saveHistory(state.positionMs, state.durationMs)
    }

    /**
     * The jobs are cancelled first so the ticker stops reading the player before it is released.
     * The final save uses the position stored in the UI state, not the player.
     */
    fun releasePlayer() {
        tickerJob?.cancel()
        toastJob?.cancel()
        saveProgressNow()
        player.removeListener(listener)
        player.release()
        runCatching {
            mediaSession?.isActive = false
            mediaSession?.release()
            mediaSession = null
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Wrapped so that any exception during release does not propagate out of onCleared.
        runCatching { releasePlayer() }
    }

    companion object {
        /**
         * The factory builds a PlayerViewModel with the same arguments whatever modelClass is
         * requested. The cast to T is unchecked.
         */
        fun factory(
            app: VelteTixApplication,
            vodId: String,
            line: Int,
            episode: Int
        ): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                PlayerViewModel(app, vodId, line, episode) as T
        }
    }
}
