/*
 * Holds fixed data read by SourceRepository.ensureSeedData: the presets to seed, the default API
 * to activate, and keyword lists checked against stored API URLs with a plain substring contains.
 */
package com.veltetix.app.data.repository

/** Preset source list. */
object PresetSources {

    data class Preset(val name: String, val api: String)

    /**
     * This value is also in the list, so its stableKey matches the seeded row that ensureSeedData
     * prefers to activate.
     */
    const val DEFAULT_API = "https://cj.ffzyapi.com/api.php/provide/vod/"

    /**
     * Each entry's list index becomes its sortOrder when it is seeded.
     */
    val list = listOf(
        Preset("天涯资源 (影视大全·封面可用)", "https://tyyszy.com/api.php/provide/vod/"),
        Preset("量子资源 (片库最全·封面CDN易被墙)", "https://cj.lziapi.com/api.php/provide/vod/"),
        Preset("非凡资源 (秒播)", DEFAULT_API),
        Preset("极速资源 (高速CDN)", "https://jszyapi.com/api.php/provide/vod/"),
        Preset("红牛资源 (经典备用)", "https://www.hongniuzy2.com/api.php/provide/vod/"),
        Preset("光速资源 (流畅专线)", "https://api.guangsuapi.com/api.php/provide/vod/"),
        Preset("百度资源 (综合)", "https://api.apibdzy.com/api.php/provide/vod/"),
        Preset("U酷资源 (综合)", "https://api.ukuapi88.com/api.php/provide/vod/")
    )

    /** Keywords of obsolete source APIs. */
    val obsoleteApiKeywords = listOf(
        "json.heimuer.xyz",
        "ikunzyapi.com",
        "collect.wolongzy.cc",
        "suoniapi.com",
        "api.wujinapi.com"
    )

    /** Keywords of source APIs whose search is broken. */
    val brokenSearchApiKeywords = listOf(
        "tyyszy.com"
    )
}
