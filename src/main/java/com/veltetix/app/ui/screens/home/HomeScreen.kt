/*
 * Renders the home screen as a top bar, a category row and one body area that shows exactly one of
 * four states: error, loading, empty or a paged poster grid. Data flows one way: HomeViewModel
 * exposes uiState, and user actions go back through ViewModel methods. Local remembered state
 * holds only the source dialog flag, any pending update and download progress. Several
 * LaunchedEffects connect grid scrolling and focus to that state, and an update check runs once
 * each time the screen enters composition.
 */
package com.veltetix.app.ui.screens.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import androidx.tv.foundation.lazy.grid.TvLazyGridState
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.components.TvScreenContainer
import com.veltetix.app.ui.screens.home.components.CategoryRow
import com.veltetix.app.ui.screens.home.components.HomeEmptyView
import com.veltetix.app.ui.screens.home.components.HomeErrorView
import com.veltetix.app.ui.screens.home.components.HomeLoadingView
import com.veltetix.app.ui.screens.home.components.HomeTopBar
import com.veltetix.app.ui.screens.home.components.SourceSwitchDialog
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.update.UpdateDialog
import com.veltetix.app.update.UpdateInfo
import com.veltetix.app.update.UpdateManager
import kotlinx.coroutines.launch

/**
 * 首页 —— 海报墙：
 *  - 顶栏：搜索 / 历史 / 收藏 / 设置
 *  - 分类行
 *  - 主体：分页海报网格
 */
@Composable
fun HomeScreen(
    onOpenSettings: () -> Unit,
    onOpenSearch: () -> Unit = {},
    onOpenHistory: () -> Unit = {},
    onOpenFavorites: () -> Unit = {},
    onOpenMarvel: () -> Unit = {},
    onOpenDetail: (MediaItem) -> Unit = {},
) {
    // This throws if the Application class is not VelteTixApplication.
    val app = LocalContext.current.applicationContext as VelteTixApplication
    // The factory receives the application instance, and viewModel() scopes the result to the
    // current ViewModelStoreOwner, so recompositions reuse one instance.
    val vm: HomeViewModel = viewModel(factory = HomeViewModel.factory(app))
    // Collection pauses while the lifecycle is below STARTED, so the screen may briefly show the
    // last collected state when it resumes.
    val state by vm.uiState.collectAsStateWithLifecycle()

    // Plain remember, not rememberSaveable, so the dialog is closed again after the screen leaves
    // composition.
    var showSourceDialog by remember { mutableStateOf(false) }

    // OTA 自动更新：进入首页时检查最新版本（失败/无更新静默忽略，不阻塞使用）
    val context = LocalContext.current
    // A non-null value is what shows UpdateDialog; dismissing the dialog sets it back to null.
    var updateInfo by remember { mutableStateOf<UpdateInfo?>(null) }
    // null means no download is running; confirming sets it to 0 and the download callbacks then
    // update it.
    var downloadProgress by remember { mutableStateOf<Int?>(null) }
    // The download coroutine belongs to this composition, so it is cancelled if HomeScreen leaves
    // composition.
    val appScope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // getOrNull turns a failed Result into null, so errors leave updateInfo null and no dialog
        // appears.
        UpdateManager.checkUpdate(context).getOrNull()?.let { updateInfo = it }
    }

    // Example: a TV reporting 960 dp as its smallest width gets TvDimens.GridColumns, while a 411
    // dp phone gets 3 columns.
    val columns = if (LocalConfiguration.current.smallestScreenWidthDp >= 600) TvDimens.GridColumns else 3
    val gridState = rememberTvLazyGridState()
    // 网格内首张海报的焦点请求器
    val firstPosterFocus = remember { FocusRequester() }
    // 首屏错误视图的「重试」按钮焦点请求器：初始错误时让焦点落到操作按钮
    val errorRetryFocus = remember { FocusRequester() }
    // 切换分类或条目出现后，把焦点请求到网格首张海报，失败静默。
    LaunchedEffect(state.selectedTypeId, state.items.isNotEmpty()) {
        // The key is the Boolean, not the list, so appending a page (true stays true) does not
        // pull focus back to the top.
        if (state.items.isNotEmpty()) runCatching { firstPosterFocus.requestFocus() }
    }
    // 网格首个可见条目变化时同步给 ViewModel
    LaunchedEffect(gridState) {
        // snapshotFlow emits only when the index actually changes, and gridState is remembered, so
        // this collector starts once.
        snapshotFlow { gridState.firstVisibleItemIndex }
            .collect { index -> vm.onFirstVisibleItemChanged(index) }
    }
    // 切换分类：回到顶部
    LaunchedEffect(state.selectedTypeId) {
        // The effect also runs on first composition, so entering the screen scrolls to the top as
        // well.
        runCatching { gridState.scrollToItem(0, 0) }
    }
    // 初始加载失败时：焦点直接落到首屏错误视图的操作按钮，用户立刻可按确定重试
    LaunchedEffect(state.isInitialError) {
        // The check is needed because this effect also runs when the flag turns false.
        if (state.isInitialError) {
            runCatching { errorRetryFocus.requestFocus() }
        }
    }

    TvScreenContainer {
        Column(modifier = Modifier.fillMaxSize()) {
            HomeTopBar(
                activeSourceName = state.activeSourceName,
                onSearch = onOpenSearch,
                onHistory = onOpenHistory,
                onFavorites = onOpenFavorites,
                onSettings = onOpenSettings,
                onMarvel = onOpenMarvel,
                onSourceClick = { showSourceDialog = true },
            )

            Spacer(Modifier.height(6.dp))

            CategoryRow(
                categories = state.categories,
                selectedTypeId = state.selectedTypeId,
                onSelect = vm::selectCategory,
            )

            Spacer(Modifier.height(6.dp))

            // weight(1f) gives this Box the height left after the top bar, the category row and
            // the two 6 dp spacers.
            Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
                // Order decides precedence: an initial error wins over everything else, and the
                // grid appears only when items exist and no error is set.
                when {
                    state.isInitialError -> HomeErrorView(
                        errorMessage = state.errorMessage.orEmpty(),
                        onRetry = vm::refresh,
                        onSourceClick = { showSourceDialog = true },
                        focusRequester = errorRetryFocus,
                    )
                    // The spinner appears only with no items, so a reload that already has items
                    // keeps the grid visible.
                    state.isLoading && state.items.isEmpty() -> HomeLoadingView()
                    // This is reached only when loading has stopped and no items were produced.
                    state.items.isEmpty() -> HomeEmptyView(
                        onRefresh = vm::refresh,
                        onSourceClick = { showSourceDialog = true },
                    )
                    else -> PosterGrid(
                        uiState = state,
                        gridState = gridState,
                        columns = columns,
                        firstPosterFocus = firstPosterFocus,
                        onPosterFocused = vm::onPosterFocused,
                        onLoadMore = vm::loadMore,
                        onClick = onOpenDetail,
                    )
                }
            }
        }
    }

    // The dialog is closed before switchSource runs, so the new source's loading state is not
    // hidden behind it.
    if (showSourceDialog) {
        SourceSwitchDialog(
            sources = state.sources,
            activeSourceKey = state.activeSourceKey,
            onDismiss = { showSourceDialog = false },
            onSelect = { key ->
                showSourceDialog = false
                vm.switchSource(key)
            },
        )
    }

    // OTA 更新提示（检测到新版本时弹出）
    updateInfo?.let { latest ->
        UpdateDialog(
            info = latest,
            progress = downloadProgress,
            onDismiss = { updateInfo = null },
            onConfirm = {
                downloadProgress = 0
                appScope.launch {
                    // The progress lambda writes each reported value into downloadProgress, and
                    // the final lambda resets it to null, which returns the dialog to its
                    // no-progress state.
                    UpdateManager.downloadAndInstallApk(context, UpdateManager.versionUrl, latest.apkUrl, { p -> downloadProgress = p }, { downloadProgress = null })
                }
            },
        )
    }
}

/**
 * Lays out the loaded items as a fixed-column grid, followed by an invisible paging sentinel and,
 * while a page loads, a spinner row. Focus, click and key logic come from PosterGridItem and
 * PosterKeyProvider, both built from the same uiState.
 */
@Composable
private fun PosterGrid(
    uiState: HomeUiState,
    gridState: TvLazyGridState,
    columns: Int,
    firstPosterFocus: FocusRequester,
    onPosterFocused: (Int, Int) -> Unit,
    onLoadMore: () -> Unit,
    onClick: (MediaItem) -> Unit,
) {
    TvLazyVerticalGrid(
        columns = TvGridCells.Fixed(columns),
        modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp),
        state = gridState,
        contentPadding = PaddingValues(top = 6.dp, bottom = 28.dp),
        verticalArrangement = Arrangement.spacedBy(TvDimens.GridSpacing),
        horizontalArrangement = Arrangement.spacedBy(TvDimens.GridSpacing),
    ) {
        // Lazy grids reject duplicate keys, so the id#index key stays unique across all loaded pages.
        // Index 0 carries firstPosterFocus.
        val posterItem = PosterGridItem(uiState, firstPosterFocus, onPosterFocused, onClick)
        // count and key both read uiState.items, so indices passed to posterItem always fall in 0
        // until items.size.
        items(
            count = uiState.items.size,
            key = PosterKeyProvider(uiState),
        ) { idx ->
            posterItem(this, idx)
        }
        // 无限滚动哨兵：滚入时触发下一页
        if (uiState.items.isNotEmpty()) {
            // The sentinel is added only when there are items, so an empty list never triggers
            // paging. It shares the grid with the posters, so no poster key may equal "load_more"
            // or "loading_more".
            item(key = "load_more") {
                // Unit as the key makes this fire each time the sentinel enters composition, that
                // is, when it comes into layout range. A list short enough to show the sentinel on
                // first layout therefore requests the next page at once.
                LaunchedEffect(Unit) { onLoadMore() }
            }
        }
        // 追加分页的底部指示器
        if (uiState.isLoadingMore) {
            // This key is distinct from "load_more", so the spinner and the sentinel can coexist
            // after the last poster.
            item(key = "loading_more") {
                Box(
                    modifier = Modifier.fillMaxWidth().height(60.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The 60 dp row height leaves room around the 26 dp indicator.
                    CircularProgressIndicator(
                        modifier = Modifier.size(26.dp),
                        strokeWidth = 3.dp,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
        }
    }
}
