/*
 * Drives the home screen through one state flow. It watches the source list, builds category chips
 * for the active source, and loads the poster grid page by page; for the Marvel chip it runs
 * sequential keyword searches instead. Construction starts the source collector, then one category
 * load and one page-1 refresh; the collector's first emission only records the active key, and
 * later key changes repeat both loads. categoryJob and pageJob hold the newest loads, so each new
 * request cancels the previous one and stale results cannot overwrite state. Load failures become
 * user-facing text through toFriendlyMessage.
 */
package com.veltetix.app.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.parser.asIntOrZero
import com.veltetix.app.data.repository.MediaRepository
import com.veltetix.app.data.repository.SourceRepository
import com.veltetix.app.ui.screens.search.SearchViewModel
import com.veltetix.app.ui.theme.TvDimens
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Only the typeId 0 chip exists until a category fetch succeeds and replaces the list.
 */
internal val DEFAULT_CATEGORIES = listOf(CategoryChip(0, "推荐"))

/**
 * UnknownHostException, SocketTimeoutException and SSLException are all IOException subclasses, so
 * they must be matched before the IOException branch or they would get the generic network text.
 */
internal fun Throwable.toFriendlyMessage(): String = when (this) {
    is UnknownHostException -> "找不到影视源服务器，请检查网络连接或更换影视源"
    is SocketTimeoutException -> "影视源响应超时，请稍后重试或更换影视源"
    is SSLException -> "安全连接建立失败，请更换影视源"
    is IOException -> "网络异常：${message ?: "连接失败"}"
    else -> message?.takeIf { it.isNotBlank() } ?: "加载失败，请重试"
}

/**
 * 首页 ViewModel：订阅源列表 + 接口分类标签 + 当前分类的多页懒加载海报列表。
 * [MARVEL_TYPE_ID] 是非标准的"本地主题"标签 —— 没有对应接口 typeId，流水走 [MediaRepository.searchSource] 关键词搜索。
 */
class HomeViewModel(app: VelteTixApplication) : ViewModel() {

    companion object {

        /**
         * Always builds a HomeViewModel whatever modelClass asks for; the cast to T is unchecked.
         */
        fun factory(app: VelteTixApplication): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(app) as T
        }

        /**
         * 自定义"漫威专题"标签的 typeId（负数，永不与接口返回的真实 typeId 冲突）。
         * 选中时走 [loadMarvelTopic] 分支，不调 [MediaRepository.fetchList]，
         * 而是用 [com.veltetix.app.ui.screens.search.SearchViewModel.MARVEL_KEYWORDS] 跨关键词搜索并合并去重。
         */
        const val MARVEL_TYPE_ID = -999

        /** 海报列表预取触发阈值 —— 距离底部多少行时开始加载下一页。 */
        private const val PREFETCH_ROWS = 2

        /** 分页上限，到达后不再加载更多。 */
        private const val MAX_PAGE = 99
    }

    private val mediaRepository = app.mediaRepository
    private val sourceRepository = app.sourceRepository

    /**
     * Every change goes through update with a copy, so readers of uiState only ever see whole
     * snapshots.
     */
    private val _uiState = MutableStateFlow(HomeUiState())
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()

    /** 上一次分类加载 Job，重新加载分类时先取消。 */
    private var categoryJob: Job? = null

    /** 上一次页面加载 Job，用于在 typeId/refresh 时取消上一次未结束的请求，避免老请求写回 UI。 */
    private var pageJob: Job? = null

    /** 上一次切换到的 active key，用于在源列表 flow 重新发码时判断"是否真的需要 refresh"。 */
    private var lastActiveKey: String = ""

    /** 是否已记录过首个 active key；首次发射不重复刷新（init 里已经加载过）。 */
    private var activeKeyInitialized = false

    /**
     * The order matters: the collector is registered first, and its first emission is treated as
     * already covered by the loadCategories and refresh calls that follow.
     */
    init {
        observeSources()
        loadCategories()
        refresh()
    }

    private fun observeSources() {
        viewModelScope.launch {
            sourceRepository.observeSources().collect { sources ->
                val activeKey = sources.firstOrNull { it.isActive }?.key
                    ?: sources.firstOrNull()?.key.orEmpty()
                _uiState.update {
                    it.copy(
                        sources = sources,
                        activeSourceKey = activeKey,
                        activeSourceName = sources.firstOrNull { it.key == activeKey }?.name.orEmpty()
                    )
                }
                // The first emission only records the key, because init has already started both
                // loads.
                if (!activeKeyInitialized) {
                    activeKeyInitialized = true
                    lastActiveKey = activeKey
                } else if (activeKey != lastActiveKey) {
                    // active 切换：刷新分类 + 海报
                    lastActiveKey = activeKey
                    // Both loads cancel their previous job, so a repeated trigger restarts them
                    // rather than running two in parallel.
                    loadCategories()
                    refresh()
                }
            }
        }
    }

    /**
     * 拉取分类标签：子分类（parent_id ≠ 0）不少于 3 条时只用子分类，否则用全部分类；
     * 前面固定放"推荐"和"漫威"两个标签，之后按 typeId 去重追加。
     */
    private fun loadCategories() {
        // Cancelling first stops an older, slower response from overwriting newer chips.
        categoryJob?.cancel()
        categoryJob = viewModelScope.launch {
            // On failure nothing is written, so the chips already shown (initially
            // DEFAULT_CATEGORIES) stay.
            mediaRepository.fetchCategories().onSuccess { all ->
                val sub = all.filter { it.parentId.asIntOrZero() != 0 }
                val finalCats = when {
                    // Example: 2 sub-categories out of 10 entries is below 3, so all 10 entries
                    // are used.
                    sub.size >= 3 -> sub
                    else -> all
                }

                val chips = mutableListOf<CategoryChip>()
                chips += CategoryChip(0, "推荐")
                chips += CategoryChip(MARVEL_TYPE_ID, "漫威")

                // typeId may be a Number, null or something else. Other values are parsed as text
                // via Double, so "12" and "12.0" both give 12; null or unparsable values skip the
                // entry.
                finalCats.forEach { c ->
                    val id = when (val v = c.typeId) {
                        is Number -> v.toInt()
                        null -> return@forEach
                        else -> v.toString().toDoubleOrNull()?.toInt() ?: return@forEach
                    }
                    val name = c.typeName?.trim().orEmpty()
                    // Requiring id > 0 keeps fetched entries from clashing with the fixed 0 and
                    // -999 chips; for a repeated id, the first name seen is kept.
                    if (id > 0 && name.isNotEmpty() && chips.none { it.typeId == id }) {
                        chips += CategoryChip(id, name)
                    }
                }
                _uiState.update { it.copy(categories = chips) }
            }
        }
    }

    /** 强制刷新海报列表（保留 activeKey + 当前 selectedTypeId）。 */
    fun refresh() {
        // selectedTypeId is left untouched, so the current chip is reloaded from page 1.
        _uiState.update {
            it.copy(
                items = emptyList(),
                isLoading = true,
                hasMore = true,
                page = 1,
                errorMessage = null
            )
        }
        loadPage(page = 1, reset = true)
    }

    fun selectCategory(typeId: Int) {
        // Reselecting the current chip does nothing, which keeps the loaded list and page.
        if (_uiState.value.selectedTypeId == typeId) return
        _uiState.update {
            it.copy(
                selectedTypeId = typeId,
                items = emptyList(),
                isLoading = true,
                hasMore = true,
                page = 1,
                errorMessage = null
            )
        }
        if (typeId == MARVEL_TYPE_ID) {
            // 漫威专题：跨关键词搜索，不分页。
            loadMarvelTopic()
        } else {
            loadPage(page = 1, reset = true)
        }
    }

    /**
     * 漫威专题加载：用 [SearchViewModel.MARVEL_KEYWORDS] 顺序关键词搜索当前 active 源，
     * 合并去重（标题 + 年份组合键），逐个 emit 中间结果给 UI 实现“渐进渲染”。
     *
     * 某个关键词搜索失败时跳过继续；最终结果为空时给出“该源没有漫威相关内容”的提示。
     */
    private fun loadMarvelTopic() {
        // Shares pageJob with loadPage, so switching chips cancels an unfinished keyword loop and
        // the reverse.
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    items = emptyList(),
                    isLoading = true,
                    isLoadingMore = false,
                    hasMore = false,
                    errorMessage = null
                )
            }
            // With no active source the loop is skipped, merged stays empty, and the empty-result
            // message is shown.
            val activeSource = sourceRepository.getActiveSource()
            // Insertion order is kept, so posters appear in the order the keywords first found
            // them.
            val merged = LinkedHashMap<String, MediaItem>()
            if (activeSource != null) {
                for (keyword in SearchViewModel.MARVEL_KEYWORDS) {
                    val result = mediaRepository.searchSource(activeSource, keyword)
                    // A failed search gives null here and is skipped; the loop moves on to the
                    // next keyword.
                    result.getOrNull()?.forEach { item ->
                        val signature = "${item.title.trim()}|${item.year}"
                        merged.putIfAbsent(signature, item)
                    }
                    // 渐进渲染：每个关键词返回后立即把当前累计结果发给 UI。
                    _uiState.update { it.copy(items = merged.values.toList()) }
                    // The cap is checked only after a whole keyword is merged, so the list can
                    // exceed 100; for example, 95 items plus 20 new ones gives 115.
                    if (merged.size >= 100) break // 工程上限：到 100 条即停，避免主页海报过多
                }
            }
            _uiState.update {
                it.copy(
                    items = merged.values.toList(),
                    isLoading = false,
                    hasMore = false,
                    errorMessage = if (merged.isEmpty()) "当前源没有漫威内容，换个源再点一次" else null
                )
            }
        }
    }

    /** 海报焦点移动时调用，接近列表底部时预取下一页。 */
    fun onPosterFocused(index: Int, totalCount: Int) {
        // Skips while a load is running or when paging has stopped.
        val state = _uiState.value
        if (!state.hasMore || state.isLoading || state.isLoadingMore) return
        // A grid of one row or less never prefetches.
        if (totalCount <= TvDimens.GridColumns) return
        // Example with 6 columns and 30 items: the threshold is 30 - 12 = 18, so focus on index 18
        // or later requests the next page.
        if (index < totalCount - TvDimens.GridColumns * PREFETCH_ROWS) return
        loadPage(page = state.page + 1, reset = false)
    }

    /** 网格首个可见条目变化时调用：沿用 [onPosterFocused] 的预取规则，滚动也能翻页。 */
    fun onFirstVisibleItemChanged(index: Int) = onPosterFocused(index, _uiState.value.items.size)

    /** 外部主动触发"下一页"（e.g. compose 滚动监听）。 */
    fun loadMore() {
        // Same guards as onPosterFocused, but with no distance-to-bottom check.
        val state = _uiState.value
        if (!state.hasMore || state.isLoading || state.isLoadingMore) return
        loadPage(page = state.page + 1, reset = false)
    }

    /** 用户点击某源：切换 active 标记，然后重新加载分类并整屏 refresh。 */
    fun switchSource(key: String) {
        if (key == _uiState.value.activeSourceKey) return
        // setActive completes before the reloads start, so they run after the new active flag has
        // been written.
        viewModelScope.launch {
            sourceRepository.setActive(key)
            loadCategories()
            refresh()
        }
    }

    /** 加载指定页面；[reset] = true 表示首页/重置（覆盖列表），false 表示追加（无限滚动）。 */
    private fun loadPage(page: Int, reset: Boolean) {
        // A new page request replaces any unfinished one, whether it was a reset or an append.
        pageJob?.cancel()
        pageJob = viewModelScope.launch {
            // typeId is read once at launch; fetchList is called with this value.
            val typeId = _uiState.value.selectedTypeId
            // A reset shows the full-screen spinner and clears the error; an append shows the
            // footer spinner and keeps any existing error.
            _uiState.update {
                it.copy(
                    isLoading = reset,
                    isLoadingMore = !reset,
                    errorMessage = if (reset) null else it.errorMessage
                )
            }

            mediaRepository.fetchList(typeId, page).onSuccess { newItems ->
                _uiState.update { ui ->
                    val merged = if (reset) newItems else {
                        // 去重：以 MediaItem.id 为键
                        (ui.items + newItems).distinctBy { it.id }
                    }
                    // 是否还有下一页：
                    // 1) 当前页为空 → 到底
                    // 2) 合并后总数没有增加 → 服务端重复返回已有内容
                    // 3) 页数达到 MAX_PAGE 上限
                    val hasMore = newItems.isNotEmpty() &&
                                  merged.size > ui.items.size &&
                                  page < MAX_PAGE
                    // page is stored only on success, so after a failed append the next trigger
                    // asks for the same page again.
                    ui.copy(
                        items = merged,
                        isLoading = false,
                        isLoadingMore = false,
                        hasMore = hasMore,
                        page = page,
                        errorMessage = null
                    )
                }
            }.onFailure { throwable ->
                _uiState.update {
                    // The error is shown only when there is nothing on screen; an append failure
                    // keeps the items, and hasMore stays true so paging can retry.
                    it.copy(
                        isLoading = false,
                        isLoadingMore = false,
                        errorMessage = if (it.items.isEmpty()) throwable.toFriendlyMessage() else it.errorMessage
                    )
                }
            }
        }
    }
}
