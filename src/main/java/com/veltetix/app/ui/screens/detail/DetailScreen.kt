/*
 * Shows one video's detail page for the given vodId: a poster on the left, and on the right the
 * title, metadata, description, action buttons, line chooser and episode grid. A DetailViewModel
 * keyed per vodId produces the state, which is collected in a lifecycle-aware way. That state
 * picks one of three views: loading, error with a back button, or the full content. Selecting a
 * line, selecting an episode, toggling the favorite, playing and switching to the fastest line all
 * go back to the view model. The view model then updates the state that drives this screen.
 */
package com.veltetix.app.ui.screens.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import androidx.tv.foundation.lazy.grid.items
import androidx.tv.foundation.lazy.grid.rememberTvLazyGridState
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.model.PlaySource
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.components.TvScreenContainer
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvPosterPlaceholderEnd
import com.veltetix.app.ui.theme.TvPosterPlaceholderStart
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary
import java.util.Locale

/**
 * 影片详情页（大海报 + 简介 + 线路 + 选集），可手动切换线路。
 */
@Composable
fun DetailScreen(vodId: String, onPlay: (sourceIndex: Int, episodeIndex: Int) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    val app = context.applicationContext as VelteTixApplication
    // The key includes vodId, so each video gets its own view model instance; with a fixed key,
    // opening a second video in the same store would reuse the first one's state.
    val vm = viewModel<DetailViewModel>(key = "detail_$vodId", factory = DetailViewModel.factory(app, vodId))
    val state by vm.uiState.collectAsStateWithLifecycle()

    val playButtonFocus = remember { FocusRequester() }
    // Keyed on isLoading, so this reruns only when loading starts or finishes. Focus is requested
    // only once an item exists, because the play button is composed only in the content branch.
    // runCatching keeps a failed focus request from crashing the screen.
    LaunchedEffect(state.isLoading) {
        if (!state.isLoading && state.item != null) runCatching { playButtonFocus.requestFocus() }
    }

    TvScreenContainer {
        when {
            state.isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("正在加载详情…", color = TvTextSecondary)
            }

            state.item == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // A null errorMessage renders an empty line, leaving just the back button
                    // visible.
                    Text(state.errorMessage ?: "", color = TvTextPrimary)
                    Spacer(Modifier.height(16.dp))
                    TvFocusableButton(text = "返回", onClick = onBack)
                }
            }

            else -> {
                // The when branches above guarantee a non-null item here.
                val item = state.item!!
                // Lines with no episodes are dropped. Every line index used below (selected line,
                // speeds, best index, episode source) is therefore a position in this filtered
                // list.
                val sources = item.playSources.filter { it.episodes.isNotEmpty() }
                Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    // ===== 左：大海报 =====
                    AsyncImage(
                    model = ImageRequest.Builder(context).data(item.poster).crossfade(true).build(),
                    contentDescription = item.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(260.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(14.dp))
                        .background(Brush.verticalGradient(listOf(TvPosterPlaceholderStart, TvPosterPlaceholderEnd))),
                )

                Spacer(Modifier.width(28.dp))

                    // ===== 右：简介 / 线路 / 选集 =====
                    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text(item.title, style = MaterialTheme.typography.headlineLarge, color = TvTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Spacer(Modifier.height(8.dp))
                    // Blank fields are skipped so no empty separators appear. For example, year
                    // "2020", area "", category "Drama" and remarks "HD" give "2020 · Drama · HD".
                    val meta = listOf(item.year, item.area, item.category, item.remarks).filter { it.isNotBlank() }.joinToString(" · ")
                    Text(meta, color = TvAccentCyan, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = item.description.ifBlank { "暂无简介" },
                        style = MaterialTheme.typography.bodyMedium,
                        color = TvTextSecondary,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.height(20.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                        // The navigation callback is handed to the view model, which supplies the
                        // line and episode indices when it calls it.
                        TvFocusableButton(text = "立即播放", onClick = { vm.onPlay(onPlay) }, modifier = Modifier.focusRequester(playButtonFocus), horizontalPadding = 30.dp)
                        // The label follows isFavorite from the state, so it flips only after the
                        // view model publishes the toggled value.
                        TvFocusableButton(text = if (state.isFavorite) "取消收藏" else "收藏", onClick = { vm.toggleFavorite() }, horizontalPadding = 24.dp)
                        TvFocusableButton(text = "返回", onClick = onBack, horizontalPadding = 24.dp)
                    }
                    Spacer(Modifier.height(18.dp))

                    if (sources.isEmpty()) {
                        Text("该影片暂无可用线路", color = TvTextSecondary)
                    } else {
                        LineSelector(
                            sources = sources,
                            selected = state.selectedLine,
                            speeds = state.lineSpeeds,
                            bestIndex = state.bestLineIndex,
                            testing = state.speedTesting,
                            onSelect = vm::selectLine,
                        )
                        // The hint text falls back to an empty line name when bestLineIndex is out
                        // of range for the filtered list.
                        if (state.showSlowHint) {
                            Spacer(Modifier.height(8.dp))
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                val cur = state.selectedLineSpeed
                                val bestName = sources.getOrNull(state.bestLineIndex)?.name ?: ""
                                Text(
                                    "当前线路较慢（${formatSpeed(cur)}），建议切换到「$bestName」（${formatSpeed(state.bestLineSpeed)}）",
                                    color = TvAccentCyan,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                                Spacer(Modifier.width(12.dp))
                                TvFocusableButton(text = "切到最快线路", onClick = { vm.switchToFastestLine() }, horizontalPadding = 14.dp, height = 36.dp)
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                        // If selectedLine falls outside the filtered list, the first line's
                        // episodes are shown instead. sources is non-empty in this branch, so
                        // first() has an element.
                        val src = sources.getOrNull(state.selectedLine) ?: sources.first()
                        EpisodeGrid(source = src, selectedEpisode = state.selectedEpisode, onSelect = vm::selectEpisode)
                    }
                    }
                }
            }
        }
    }
}

/**
 * Draws one button per line, in list order, and reports the tapped position through onSelect. Each
 * label combines the line name with its speed-test status taken from speeds, which is keyed by
 * line position.
 */
@Composable
private fun LineSelector(
    sources: List<PlaySource>,
    selected: Int,
    speeds: Map<Int, Long>,
    bestIndex: Int,
    testing: Boolean,
    onSelect: (Int) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        sources.forEachIndexed { idx, src ->
            val speed = speeds[idx]
            val badge = buildString {
                // The bolt marks the best line only when it has a positive measured speed. This
                // way a best index pointing at an untested or failed line gets no mark.
                if (idx == bestIndex && (speed ?: 0) > 0) append("⚡ ")
                append(src.name)
                // Label cases: no result yet while testing gives "name · 测速中"; a positive speed
                // gives "name · 1.5MB/s"; a result of zero or less gives "name · 不可用". No result
                // with testing finished gives just the name.
                when {
                    speed == null && testing -> append(" · 测速中")
                    (speed ?: 0) > 0 -> append(" · ${formatSpeed(speed!!)}")
                    speed != null -> append(" · 不可用")
                }
            }
            TvFocusableButton(text = badge, onClick = { onSelect(idx) }, selected = idx == selected, height = 38.dp, horizontalPadding = 16.dp)
        }
    }
}

/**
 * Values of zero or less render as a dash. 1_572_864 gives "1.5MB/s". 512_000 gives "500KB/s",
 * because the Long division truncates. Locale.US keeps the decimal point as "." whatever the
 * device locale.
 */
private fun formatSpeed(bytesPerSec: Long): String = when {
    bytesPerSec <= 0 -> "—"
    bytesPerSec >= 1_048_576 -> String.format(Locale.US, "%.1fMB/s", bytesPerSec / 1_048_576f)
    else -> String.format(Locale.US, "%dKB/s", bytesPerSec / 1024)
}

/**
 * Lays out the given line's episodes in a fixed six-column grid and highlights selectedEpisode.
 * Taps report the episode's position within that line.
 */
@Composable
private fun EpisodeGrid(source: PlaySource, selectedEpisode: Int, onSelect: (Int) -> Unit) {
    Column(modifier = Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("选集（共 ${source.episodes.size} 集）", color = TvTextSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(8.dp))
        // The grid's scroll state is remembered at this call site. So it persists across
        // recompositions of the same grid and is not reset by the source changing.
        val gridState = rememberTvLazyGridState()
        TvLazyVerticalGrid(
            columns = TvGridCells.Fixed(6),
            modifier = Modifier.fillMaxWidth(),
            state = gridState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys are positions, not episode identities. After switching lines, an item at the
            // same position keeps its key even though its episode differs.
            items(count = source.episodes.size, key = { it }) { idx ->
                TvFocusableButton(
                    text = source.episodes[idx].name,
                    onClick = { onSelect(idx) },
                    selected = idx == selectedEpisode,
                    height = 40.dp,
                    horizontalPadding = 12.dp,
                )
            }
        }
    }
}
