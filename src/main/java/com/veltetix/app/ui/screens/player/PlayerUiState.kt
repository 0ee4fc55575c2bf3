package com.veltetix.app.ui.screens.player

import com.veltetix.app.data.model.Episode
import com.veltetix.app.data.model.PlaySource

/** Player OSD state：当前线路 / 进度 / 比例 / buffering / 报错。 */
data class PlayerUiState(
    /** 当前标题。 */
    val title: String = "",
    /** 当前线路名。 */
    val lineName: String = "",
    /** 所有线路列表。 */
    val lines: List<PlaySource> = emptyList(),
    /** 当前选中线路索引（0-based）。 */
    val currentLineIndex: Int = 0,

    /** 剧集列表。 */
    val episodes: List<Episode> = emptyList(),
    /** 当前正在播放的剧集索引。 */
    val currentEpisodeIndex: Int = 0,

    val isPlaying: Boolean = false,
    val isBuffering: Boolean = true,
    val bufferedPercent: Int = 0,

    /** 当前进度 ms。 */
    val positionMs: Long = 0L,
    /** 总时长 ms；未知为 0。 */
    val durationMs: Long = 0L,
    /** 当前倍速。 */
    val speed: Float = 1f,
    val aspect: PlayerAspect = PlayerAspect.FIT,

    /** OSD（控制条）显示状态。 */
    val osdVisible: Boolean = false,
    /** seek 预览毫秒，非 null 表示正在拖动。 */
    val seekPreviewMs: Long? = null,

    /** 错误信息：非 null 表示当前线路播放失败。 */
    val errorMessage: String? = null,
    /** 操作反馈 toast。 */
    val toast: String? = null,

    val isLoading: Boolean = true,
    /** 节目正常播完。 */
    val ended: Boolean = false
) {
    /**
     * Fraction of the item played, for the progress bar. A duration of 0 (or less) means unknown,
     * so this returns 0 instead of dividing by zero. Clamped to 0..1 in case position runs past
     * duration. Example: 30000 of 120000 ms gives 0.25.
     */
    val progressFraction: Float
        get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
