/*
 * Builds the search page from SearchViewModel state. The left column holds an on-screen key grid,
 * edit and search buttons and mode toggles. The right column shows a heading, a status line,
 * suggestions, results and, when the LAN server is running, a QR code for entering the search term
 * by phone. Key presses and buttons call the ViewModel through small action objects, and the
 * screen only reads uiState back. On entry, focus waits for the key grid's first layout, and the
 * LAN server starts and stops with the page.
 */
package com.veltetix.app.ui.screens.search

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.components.QrCodeView
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.components.TvScreenContainer
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvAccentSecondary
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary
import kotlinx.coroutines.flow.first

/** 屏幕键盘：字母 a–z 与数字 0–9（HotCatalog 按拼音首字母和数字匹配），每个键唯一。 */
val KEYS: List<String> = ('a'..'z').map { it.toString() } + ('0'..'9').map { it.toString() }

/**
 * 搜索页 —— 左侧屏幕键盘与操作，右侧候选词、结果网格与手机扫码搜索。
 */
@Composable
fun SearchScreen(onItemClick: (MediaItem) -> Unit, onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as VelteTixApplication
    val vm: SearchViewModel = viewModel(factory = SearchViewModel.factory(app))
    // The State object is kept as well as its value. Actions and the results grid receive uiState
    // and can read it later, while state is the snapshot for this composition.
    val uiState = vm.uiState.collectAsStateWithLifecycle()
    val state = uiState.value
    val firstKeyFocus = remember { FocusRequester() }
    val keyGridState = rememberTvLazyGridState()
    // 进页焦点落到第一个键：键在网格首次布局时才组合，等它们出现后再请求，失败静默。
    LaunchedEffect(Unit) {
        // first { it } suspends until the grid reports visible items. The effect is keyed on Unit,
        // so this runs once per entry into composition.
        snapshotFlow { keyGridState.layoutInfo.visibleItemsInfo.isNotEmpty() }.first { it }
        // If the first key is not attached to firstKeyFocus yet, the failure is ignored and focus
        // stays where it is.
        runCatching { firstKeyFocus.requestFocus() }
    }
    // 局域网搜索服务随页面启停。
    DisposableEffect(vm) {
        // The server starts when the page enters and is stopped by the returned handler when it
        // leaves or vm changes.
        vm.startServer()
        StopServerOnDispose(vm)
    }

    TvScreenContainer {
        Row(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.width(400.dp).fillMaxHeight()) {
                // An empty keyword shows a grey placeholder; typed text shows in cyan.
                Text(
                    text = state.keyword.ifEmpty { "输入片名拼音首字母" },
                    color = if (state.keyword.isEmpty()) TvTextSecondary else TvAccentCyan,
                    style = MaterialTheme.typography.headlineSmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(10.dp))
                // Six columns over the 36 keys give six rows within the fixed 316 dp height.
                TvLazyVerticalGrid(
                    columns = TvGridCells.Fixed(6),
                    modifier = Modifier.fillMaxWidth().height(316.dp),
                    state = keyGridState,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) { KeyGridContent(firstKeyFocus, vm)(this) }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TvFocusableButton(text = "删除", onClick = BackspaceAction(vm), horizontalPadding = 16.dp)
                    TvFocusableButton(text = "清空", onClick = ClearKeywordAction(vm), horizontalPadding = 16.dp)
                    // Only the search button is highlighted, so it stands out as the main action.
                    TvFocusableButton(text = "搜索", onClick = SearchAction(vm), horizontalPadding = 16.dp, highlighted = true)
                }
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The label and selected look both follow state.aggregate. The action also
                    // gets uiState so it can read the current value.
                    TvFocusableButton(
                        text = if (state.aggregate) "聚合：开" else "聚合：关",
                        onClick = ToggleAggregateAction(vm, uiState),
                        selected = state.aggregate,
                        horizontalPadding = 14.dp,
                    )
                    TvFocusableButton(text = "漫威全系列", onClick = SearchMarvelTopicAction(vm), horizontalPadding = 14.dp)
                    TvFocusableButton(text = "返回", onClick = onBack, horizontalPadding = 14.dp)
                }
            }
            Spacer(Modifier.width(24.dp))
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        // An explicit heading wins. Otherwise, during a search the keyword is
                        // quoted in the title, and "搜索" is shown when idle.
                        Text(
                            text = when {
                                state.heading.isNotEmpty() -> state.heading
                                state.searching -> "「${state.keyword}」的搜索结果"
                                else -> "搜索"
                            },
                            color = TvTextPrimary,
                            style = MaterialTheme.typography.headlineSmall,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Loading takes priority. Once a source has been searched, counts are
                        // shown, for example 3 sources and 42 results give "已搜索 3 个源 · 共 42 部".
                        // Before that, the text describes the mode.
                        Text(
                            text = when {
                                state.loading -> "搜索中…"
                                state.searchedSourceCount > 0 -> "已搜索 ${state.searchedSourceCount} 个源 · 共 ${state.results.size} 部"
                                else -> if (state.aggregate) "聚合搜索全部片源" else "搜索当前片源"
                            },
                            color = TvTextSecondary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    // With an empty serverUrl, the hint, URL and QR code are all left out.
                    if (state.serverUrl.isNotEmpty()) {
                        Column(horizontalAlignment = Alignment.End) {
                            Text("手机扫码输入搜索词", color = TvTextSecondary, style = MaterialTheme.typography.bodySmall)
                            Text(state.serverUrl, color = TvAccentCyan, style = MaterialTheme.typography.bodySmall)
                        }
                        Spacer(Modifier.width(10.dp))
                        QrCodeView(content = state.serverUrl, size = 72)
                    }
                }
                // Every suggestion is composed at once in a horizontal scroll, not lazily.
                if (state.suggestions.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        state.suggestions.forEach { title ->
                            TvFocusableButton(
                                text = title,
                                onClick = SearchSuggestionAction(vm, title),
                                height = 36.dp,
                                horizontalPadding = 14.dp,
                            )
                        }
                    }
                }
                Spacer(Modifier.height(10.dp))
                // weight(1f) gives the results area all the height left below the header and
                // suggestions.
                Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                    val error = state.error
                    // An error is shown only when no load is running. During a new search the grid
                    // returns even if an old error is still set.
                    if (error != null && !state.loading) {
                        Text(
                            text = error,
                            color = TvAccentSecondary,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.align(Alignment.Center),
                        )
                    } else {
                        // The results use five fixed columns and fill the whole area. Content and
                        // clicks come from ResultsGridContent.
                        TvLazyVerticalGrid(
                            columns = TvGridCells.Fixed(5),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp),
                            verticalArrangement = Arrangement.spacedBy(TvDimens.GridSpacing),
                            horizontalArrangement = Arrangement.spacedBy(TvDimens.GridSpacing),
                        ) { ResultsGridContent(uiState, onItemClick)(this) }
                    }
                }
            }
        }
    }
}
