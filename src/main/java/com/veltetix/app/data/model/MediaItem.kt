/*
 * Video item model; getters derive a display title and whether any play source has episodes.
 */
package com.veltetix.app.data.model

data class MediaItem(
    val id: String,
    val title: String,
    val poster: String = "",
    val year: String = "",
    val area: String = "",
    val category: String = "",
    val remarks: String = "",
    val score: String = "",
    val description: String = "",
    val typeId: Int = 0,
    val playSources: List<PlaySource> = emptyList(),
) {
    /**
     * Title "A" with remarks "HD" yields "A（HD）"; blank remarks keep the title alone.
     */
    val displayTitle: String get() = if (remarks.isBlank()) title else "$title（$remarks）"
    val hasPlayableSource: Boolean get() = playSources.any { it.episodes.isNotEmpty() }
}
