package com.veltetix.app.ui.screens.search

import com.veltetix.app.data.model.MediaItem

/**
 * The defaults describe an idle screen: empty keyword, no search yet, current source only,
 * server not started.
 */
data class SearchUiState(
    val keyword: String = "",
    /** 已发起过搜索（结果区显示搜索结果而非提示）。 */
    val searching: Boolean = false,
    /** 专题标题，如「漫威全系列」；空串时显示关键词。 */
    val heading: String = "",
    val loading: Boolean = false,
    val error: String? = null,
    val results: List<MediaItem> = emptyList(),
    /** 拼音首字母候选词。 */
    val suggestions: List<String> = emptyList(),
    /** 聚合：搜索全部片源并按名称+年份合并。 */
    val aggregate: Boolean = false,
    /** 局域网搜索服务地址。 */
    val serverUrl: String = "",
    val searchedSourceCount: Int = 0,
)
