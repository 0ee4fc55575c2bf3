/*
 * Supplies a fixed in-memory demo source: one source entity, three categories and four media items
 * whose play sources all point at public HLS test streams. query filters the items by category and
 * title, and findById looks one up by id. Nothing here is stored or changed at run time. The
 * entity uses ApiSourceEntity.MOCK_KEY, the same key that SourceRepository.restoreMockSource
 * activates and that deleteSource refuses to delete.
 */
package com.veltetix.app.data.repository

import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.data.model.CategoryDto
import com.veltetix.app.data.model.Episode
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.model.PlaySource

/**
 * Local demo library.
 */
object MockSourceData {
    /**
     * This is not an http(s) address, so SourceRepository.addSource would reject it;
     * restoreMockSource upserts the entity directly instead.
     */
    const val API = "mock://demo"

    /**
     * sortOrder Int.MIN_VALUE sorts below every other value. When this row is stored and no
     * default source exists, the minByOrNull fallback in ensureSeedData picks it.
     */
    val entity = ApiSourceEntity(
        key = ApiSourceEntity.MOCK_KEY,
        name = "Mock 演示源",
        api = API,
        type = 0,
        sortOrder = Int.MIN_VALUE,
        isActive = true
    )

    /**
     * These typeIds match the demo items: typeId 1 covers two items, and typeIds 2 and 3 cover one
     * item each.
     */
    val categories = listOf(
        CategoryDto(typeId = 1, parentId = 0, typeName = "动画"),
        CategoryDto(typeId = 2, parentId = 0, typeName = "科幻"),
        CategoryDto(typeId = 3, parentId = 0, typeName = "测试流")
    )

    /**
     * Each stream URL ends in ".m3u8", so VodPlayUrlParser.isDirectPlayable accepts it.
     */
    private const val BBB =
        "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8"
    private const val SINTEL =
        "https://bitdash-a.akamaihd.net/content/sintel/hls/playlist.m3u8"
    private const val TEARS =
        "https://demo.unified-streaming.com/k8s/features/stable/video/tears-of-steel/tears-of-steel.ism/.m3u8"
    private const val BIPBOP =
        "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8"

    /**
     * Items share URLs. The first item has two lines, and both episodes on its first line play the
     * same stream.
     */
    private val demoItems = listOf(
        MediaItem(
            id = "mock_bbb",
            title = "Big Buck Bunny",
            poster = "",
            year = "2008",
            area = "美国",
            category = "动画",
            typeId = 1,
            remarks = "HD 测试流",
            score = "9.0",
            description = "Blender 基金会出品的开源动画短片，HLS 多码率测试流。",
            playSources = listOf(
                PlaySource(
                    name = "线路A · Mux",
                    episodes = listOf(
                        Episode("正片", BBB),
                        Episode("花絮", BBB)
                    )
                ),
                PlaySource(
                    name = "线路B · 备用",
                    episodes = listOf(Episode("正片", BBB))
                )
            )
        ),
        MediaItem(
            id = "mock_sintel",
            title = "Sintel",
            poster = "",
            year = "2010",
            area = "荷兰",
            category = "动画",
            typeId = 1,
            remarks = "1080P 测试流",
            score = "8.8",
            description = "Blender 开源短片，用于验证 HLS 自适应码率播放。",
            playSources = listOf(
                PlaySource(
                    name = "线路A · Bitmovin",
                    episodes = listOf(Episode("正片", SINTEL))
                )
            )
        ),
        MediaItem(
            id = "mock_tears",
            title = "Tears of Steel",
            poster = "",
            year = "2012",
            area = "荷兰",
            category = "科幻",
            typeId = 2,
            remarks = "DASH/HLS",
            score = "8.5",
            description = "科幻短片，用于验证长片播放与拖动进度条。",
            playSources = listOf(
                PlaySource(
                    name = "线路A · Unified Streaming",
                    episodes = listOf(Episode("正片", TEARS))
                )
            )
        ),
        MediaItem(
            id = "mock_bipbop",
            title = "Apple BipBop",
            poster = "",
            year = "2020",
            area = "美国",
            category = "测试流",
            typeId = 3,
            remarks = "fMP4 HLS",
            score = "8.0",
            description = "Apple 官方 HLS 示例流，覆盖多音轨 / 字幕场景。",
            playSources = listOf(
                PlaySource(
                    name = "线路A · Apple",
                    episodes = listOf(Episode("正片", BIPBOP))
                )
            )
        )
    )

    /**
     * Each filter falls back to its own input when nothing matches, so the result is never empty.
     * typeId 9 returns all four items; typeId 1 with keyword "zzz" returns the two typeId 1 items.
     * A typeId of 0 or below, or a null or blank keyword, skips that filter.
     */
    fun query(typeId: Int = 0, keyword: String? = null): List<MediaItem> {
        var list = demoItems
        if (typeId > 0) {
            list = list.filter { it.typeId == typeId }.ifEmpty { list }
        }
        if (!keyword.isNullOrBlank()) {
            list = list.filter { it.title.contains(keyword, ignoreCase = true) }
                .ifEmpty { list }
        }
        return list
    }

    /**
     * Returns null when no demo item has the given id.
     */
    fun findById(id: String): MediaItem? = demoItems.find { it.id == id }
}
