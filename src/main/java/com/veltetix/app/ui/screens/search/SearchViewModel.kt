/*
 * Drives the search screen: keyword editing with hot suggestions, searches on the active source or
 * on all sources, a multi-keyword topic search, and an optional LAN server that lets another
 * device push keywords. Every action writes into one immutable SearchUiState held in a
 * MutableStateFlow that the screen observes. search, searchSuggestion, searchMarvelTopic and the
 * server's onSearch cancel the previous searchJob before launching a new one in viewModelScope, so
 * a superseded search stops publishing. Both search paths merge items by trimmed title plus year
 * and publish partial results after each source.
 */
package com.veltetix.app.ui.screens.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.repository.MediaRepository
import com.veltetix.app.data.repository.SourceRepository
import com.veltetix.app.data.search.HotCatalog
import com.veltetix.app.server.LanConfigServer
import com.veltetix.app.server.NetworkUtils
import com.veltetix.app.server.PendingSearch
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class SearchViewModel(app: VelteTixApplication) : ViewModel() {

    private val repository: MediaRepository = app.mediaRepository
    private val sourceRepository: SourceRepository = app.sourceRepository

    /**
     * All writes go through update, which applies each change atomically to the latest state, so
     * concurrent callers do not overwrite each other's fields.
     */
    private val _uiState = MutableStateFlow(SearchUiState())
    val uiState: StateFlow<SearchUiState> = _uiState.asStateFlow()

    /**
     * Holds the one search coroutine that is allowed to keep writing results.
     */
    private var searchJob: Job? = null
    /**
     * Null until startServer succeeds, and again after stopServer.
     */
    private var server: LanConfigServer? = null

    init {
        // 首页「漫威全系列」入口 → 直接为用户搜好漫威内容，不用再手动输关键词：
        // 预备了聚合分类词，挨个关键词去各片源搜再合并。
        if (PendingSearch.topic == PendingSearch.TOPIC_MARVEL) {
            // The topic is cleared before searching, so recreating this ViewModel does not repeat
            // the search.
            PendingSearch.topic = null
            searchMarvelTopic()
        }

        // 首页快捷入口会在跳转前预置搜索词，进页自动发起搜索。
        // 只取一次，回到此页不重复搜。
        val keyword = PendingSearch.keyword
        if (!keyword.isNullOrBlank()) {
            PendingSearch.keyword = null
            _uiState.update { it.copy(keyword = keyword, searching = true) }
            searchJob = viewModelScope.launch { performSearch(keyword, allSources = false) }
        }
    }

    /** 启动局域网搜索服务 */
    fun startServer() {
        // Calling this twice keeps the first server rather than binding the port again.
        if (server != null) return
        val s = LanConfigServer(SEARCH_SERVER_PORT, object : LanConfigServer.Callbacks {
            override fun onPushSource(name: String, api: String) {}
            override fun onPlay(url: String) {}
            override fun onPushConfig(configUrl: String) {}
            // A pushed keyword always searches only the active source, whatever the aggregate
            // switch says.
            override fun onSearch(keyword: String) {
                _uiState.update { it.copy(keyword = keyword, searching = true, heading = "") }
                searchJob?.cancel()
                searchJob = viewModelScope.launch { performSearch(keyword, allSources = false) }
            }
        })
        // A server that failed to start is not kept, and no address is shown for it.
        if (!s.startServer()) return
        server = s
        // The shown address is built from the same port the server was started on.
        _uiState.update { it.copy(serverUrl = NetworkUtils.httpBaseUrl(SEARCH_SERVER_PORT)) }
    }

    fun stopServer() {
        server?.stopServer()
        server = null
    }

    /**
     * Suggestions are recomputed from the whole keyword on each keystroke, and any topic heading
     * is dropped because the keyword no longer matches it.
     */
    fun appendChar(char: String) = _uiState.update {
        val kw = it.keyword + char
        it.copy(keyword = kw, heading = "", suggestions = HotCatalog.suggest(kw))
    }

    fun backspace() = _uiState.update {
        // On an empty keyword dropLast returns an empty string, so backspace never fails.
        val kw = it.keyword.dropLast(1)
        it.copy(keyword = kw, heading = "", suggestions = HotCatalog.suggest(kw))
    }

    fun clearKeyword() {
        _uiState.update {
            it.copy(
                keyword = "",
                results = emptyList(),
                searching = false,
                error = null,
                heading = "",
                suggestions = emptyList()
            )
        }
    }

    /** 点热门候选词 → 填入并直接搜索 */
    fun searchSuggestion(title: String) {
        _uiState.update { it.copy(keyword = title, searching = true, heading = "", suggestions = emptyList()) }
        searchJob?.cancel()
        // aggregate is read when the job is created, so toggling it later does not affect a
        // running search.
        searchJob = viewModelScope.launch { performSearch(title, allSources = _uiState.value.aggregate) }
    }

    fun setAggregate(enabled: Boolean) = _uiState.update { it.copy(aggregate = enabled) }

    fun search() {
        // Surrounding spaces are removed before the blank check, so a keyword of only spaces
        // starts nothing.
        val keyword = _uiState.value.keyword.trim()
        if (keyword.isBlank()) return
        _uiState.update { it.copy(searching = true, heading = "") }
        searchJob?.cancel()
        searchJob = viewModelScope.launch { performSearch(keyword, allSources = _uiState.value.aggregate) }
    }

    /**
     * 漫威全系列：挨个片源 → 并发搜全部聚合分类词（MARVEL_KEYWORDS）→ 按名称+年份去重合并。
     *
     * 关键词并行、片源串行：每个源的所有关键词 awaitAll 后合并，
     * 所以 merged 沿片源顺序增长；累计 ≥60 部即停。
     * 已启用的片源排在前面。
     */
    fun searchMarvelTopic() {
        // The keyword is emptied so the box shows no text while the heading names the topic.
        _uiState.update { it.copy(keyword = "", searching = true, heading = "漫威全系列") }
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            // Old results are cleared first so the list only ever shows items from this run.
            _uiState.update { it.copy(loading = true, error = null, results = emptyList()) }
            val sources = sourceRepository.getAllSources()
            // Active sources come first but inactive ones are searched too.
            val ordered = sources.filter { it.isActive } + sources.filter { !it.isActive }
            val merged = LinkedHashMap<String, MediaItem>()
            for (source in ordered) {
                // All keywords for one source run concurrently; a failed keyword yields an empty
                // list instead of failing the batch.
                val batch = MARVEL_KEYWORDS.map { kw ->
                    async { repository.searchSource(source, kw).getOrElse { emptyList() } }
                }.awaitAll()
                for (item in batch.flatten()) {
                    // For example title "Loki " with year 2021 gives key "Loki|2021", so a later
                    // "Loki" from 2021 is skipped and the first one kept.
                    val key = item.title.trim() + "|" + item.year
                    if (!merged.containsKey(key)) merged[key] = item
                }
                _uiState.update { it.copy(results = merged.values.toList()) }
                // The limit is checked only after a whole source, so 55 items followed by a source
                // adding 20 leaves 75 shown.
                if (merged.size >= 60) break
            }
            // An empty merge is the only case that sets an error here; failures of single keywords
            // stay silent.
            _uiState.update {
                it.copy(
                    loading = false,
                    searchedSourceCount = ordered.size,
                    error = if (merged.isEmpty()) "所有片源都没有搜到漫威内容" else null
                )
            }
        }
    }

    /** allSources=true 逐个搜全部片源并合并去重，否则只搜当前源 */
    private suspend fun performSearch(keyword: String, allSources: Boolean) {
        _uiState.update { it.copy(loading = true, error = null, results = emptyList()) }
        val sources = if (allSources) {
            sourceRepository.getAllSources()
        } else {
            // Without an active source this list is empty and the check below ends the search.
            listOfNotNull(sourceRepository.getActiveSource())
        }
        if (sources.isEmpty()) {
            _uiState.update { it.copy(loading = false, error = "还没有可用的影视源") }
            return
        }

        // 按 (名称+年份) 去重合并，先到先得
        val merged = LinkedHashMap<String, MediaItem>()
        // Only the last failing source's message survives, and it is shown only when no source
        // returned any item.
        var lastError: String? = null
        for (source in sources) {
            // Sources are searched one after another, so the merge order follows the source order.
            repository.searchSource(source, keyword)
                .onFailure { lastError = "「${source.name}」搜索接口异常（可能已失效），请切换其它源" }
                .onSuccess { items ->
                    items.forEach { item ->
                        val key = item.title.trim() + "|" + item.year
                        if (!merged.containsKey(key)) merged[key] = item
                    }
                }
            // 逐个发布，让 UI 边搜边展示
            _uiState.update { it.copy(results = merged.values.toList()) }
        }

        // When merged is empty, a source failure message wins over the generic no-results message.
        _uiState.update {
            it.copy(
                loading = false,
                results = merged.values.toList(),
                searchedSourceCount = sources.size,
                error = if (merged.isEmpty()) lastError ?: "没有找到相关内容，试试换个关键词或切换源" else null
            )
        }
    }

    /**
     * Stops the LAN server when the ViewModel is cleared.
     */
    override fun onCleared() {
        super.onCleared()
        stopServer()
    }

    companion object {
        private const val SEARCH_SERVER_PORT = 8990

        /** 漫威全系列的搜索词：电影与剧集名，逐个词聚合再去重。 */
        val MARVEL_KEYWORDS: List<String> = listOf(
            "复仇者联盟", "复仇者联盟4", "蜘蛛侠", "蜘蛛侠英雄无归",
            "钢铁侠", "钢铁侠3", "美国队长", "美国队长3",
            "雷神", "雷神4", "奇异博士", "黑豹",
            "惊奇队长", "蚁人", "银河护卫队", "死侍",
            "金刚狼", "X战警", "毒液", "永恒族",
            "尚气", "黑寡妇", "洛基", "旺达幻视",
            "漫威",
        )

        /**
         * The factory passes the application in, since the ViewModel has no no-argument
         * constructor.
         */
        fun factory(app: VelteTixApplication): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SearchViewModel(app) as T
        }
    }
}
