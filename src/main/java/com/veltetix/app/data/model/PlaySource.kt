/*
 * One playback line: a named episode list, with getters for emptiness and any HLS episode.
 */
package com.veltetix.app.data.model

data class PlaySource(
    val name: String,          // 线路名
    val episodes: List<Episode>,
) {
    val isEmpty: Boolean get() = episodes.isEmpty()

    val isHls: Boolean get() = episodes.any { it.isHls }

    companion object {
        val EMPTY = PlaySource("", emptyList())
    }
}
