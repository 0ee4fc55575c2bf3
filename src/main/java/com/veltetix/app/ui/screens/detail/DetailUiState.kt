/*
 * Immutable state for the detail screen. The two computed speeds look up lineSpeeds by the
 * selected line index and by the best line index, and fall back to 0 when there is no entry,
 * including the default bestLineIndex of -1.
 */
package com.veltetix.app.ui.screens.detail

import com.veltetix.app.data.model.MediaItem

data class DetailUiState(
    val isLoading: Boolean = true,
    val item: MediaItem? = null,
    val sourceKey: String = "",
    /** 当前选中线路索引。 */
    val selectedLine: Int = 0,
    val selectedEpisode: Int = 0,
    val isFavorite: Boolean = false,
    val errorMessage: String? = null,
    val toast: String? = null,
    /** 测速结果（线路索引 → 测速值），无结果时为 0。 */
    val lineSpeeds: Map<Int, Long> = emptyMap(),
    val bestLineIndex: Int = -1,
    val speedTesting: Boolean = false,
    /** 加载较慢时给出多线路 / 多源提示。 */
    val showSlowHint: Boolean = false,
) {
    val selectedLineSpeed: Long get() = lineSpeeds[selectedLine] ?: 0L
    val bestLineSpeed: Long get() = lineSpeeds[bestLineIndex] ?: 0L
}
