package com.veltetix.app.data.model

data class Episode(
    val name: String,          // 集名
    val url: String,
) {
    /** The path (before any query or fragment) names an .m3u8 playlist. */
    val isHls: Boolean get() = url.substringBefore('#').substringBefore('?').lowercase().contains(".m3u8")
}
