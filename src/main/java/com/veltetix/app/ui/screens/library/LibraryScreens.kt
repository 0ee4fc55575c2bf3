/*
 * Shows the TV library screens for watch history and favorites, each backed by a view model built
 * by a factory from the application object. Each screen collects its view model's list as
 * lifecycle-aware state and renders a shared header, then either a centered empty hint or a
 * fixed-column poster grid. Opening a card first passes the entity through the view model's
 * rememberAndOpen, and the MediaItem it returns goes to the navigation callback. Delete actions go
 * straight to the view model. A FocusRequester attached to the header's back button gives that
 * button the initial focus.
 */
package com.veltetix.app.ui.screens.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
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
import com.veltetix.app.data.local.entity.FavoriteEntity
import com.veltetix.app.data.local.entity.WatchHistoryEntity
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.components.TvScreenContainer
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvSurface
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary

@Composable
fun HistoryScreen(onOpenDetail: (MediaItem) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Assumes the application class is VelteTixApplication; any other class throws
    // ClassCastException here.
    val app = context.applicationContext as VelteTixApplication
    // viewModel scopes the instance to the current ViewModelStoreOwner, so recomposition reuses it
    // instead of calling the factory again.
    val vm: HistoryViewModel = viewModel(factory = HistoryViewModel.factory(app))
    // By default collection pauses while the lifecycle is below STARTED. The delegate re-reads the
    // latest list on each recomposition.
    val history by vm.history.collectAsStateWithLifecycle()
    val firstFocus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the screen enters composition. runCatching stops a
    // failed focus request, such as one on a requester not yet attached, from crashing the screen.
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    TvScreenContainer {
        Column(modifier = Modifier.fillMaxSize()) {
            // The clear-all action is passed only when there are records, so an empty history
            // shows just the back button.
            LibraryHeader(
                title = "观看历史",
                subtitle = "共 ${history.size} 条 · OK 键继续观看",
                onBack = onBack,
                firstFocus = firstFocus,
                actionText = if (history.isEmpty()) null else "清空全部",
                onAction = { vm.clearAll() },
            )
            Spacer(Modifier.height(14.dp))
            // Both the count in the subtitle and this branch read the same collected list, so they
            // stay in step.
            if (history.isEmpty()) {
                EmptyHint("还没有观看记录，去首页挑一部吧")
            } else {
                // The column count is fixed at TvDimens.GridColumns whatever the screen width. The
                // bottom padding lets the last row scroll clear of the edge.
                TvLazyVerticalGrid(
                    columns = TvGridCells.Fixed(TvDimens.GridColumns),
                    state = rememberTvLazyGridState(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Keying by recordKey keeps each card's state and focus with its record when
                    // entries are removed or reordered. Compose lazy layouts throw if two items
                    // share a key. rememberAndOpen runs only on click, not during composition.
                    items(history, key = { it.recordKey }) { entity ->
                        HistoryCard(
                            entity = entity,
                            onOpen = { onOpenDetail(vm.rememberAndOpen(entity)) },
                            onDelete = { vm.remove(entity) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun FavoritesScreen(onOpenDetail: (MediaItem) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Same application cast and view-model lookup as HistoryScreen, here with the favorites
    // factory.
    val app = context.applicationContext as VelteTixApplication
    val vm: FavoritesViewModel = viewModel(factory = FavoritesViewModel.factory(app))
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { firstFocus.requestFocus() } }

    TvScreenContainer {
        Column(modifier = Modifier.fillMaxSize()) {
            // No actionText is given, so LibraryHeader leaves out the optional action button and
            // its spacer.
            LibraryHeader(
                title = "我的收藏",
                subtitle = "共 ${favorites.size} 部",
                onBack = onBack,
                firstFocus = firstFocus,
            )
            Spacer(Modifier.height(14.dp))
            if (favorites.isEmpty()) {
                EmptyHint("收藏夹还是空的，在详情页按【收藏】即可加入")
            } else {
                TvLazyVerticalGrid(
                    columns = TvGridCells.Fixed(TvDimens.GridColumns),
                    state = rememberTvLazyGridState(),
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Items are keyed by contentKey, which must be unique within the favorites
                    // list.
                    items(favorites, key = { it.contentKey }) { entity ->
                        FavoriteCard(
                            entity = entity,
                            onOpen = { onOpenDetail(vm.rememberAndOpen(entity)) },
                            onRemove = { vm.remove(entity) },
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun LibraryHeader(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    firstFocus: FocusRequester,
    actionText: String? = null,
    onAction: () -> Unit = {},
) {
    // Title and subtitle sit at the left, and the weighted spacer pushes the buttons to the right
    // end of the row.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TvTextPrimary, style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.width(16.dp))
        Text(subtitle, color = TvTextSecondary, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.weight(1f))
        // The optional action is placed before the back button, so the back button always stays
        // rightmost.
        if (actionText != null) {
            TvFocusableButton(
                text = actionText,
                onClick = onAction,
                horizontalPadding = 20.dp,
            )
            Spacer(Modifier.width(12.dp))
        }
        // Only this button carries firstFocus, so the screens' initial focus request lands on back
        // rather than on the grid.
        TvFocusableButton(
            text = "返回",
            onClick = onBack,
            modifier = Modifier.focusRequester(firstFocus),
            horizontalPadding = 22.dp,
        )
    }
}

@Composable
private fun EmptyHint(text: String) {
    // Filling the remaining space centers the hint in the area below the header.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text = text, color = TvTextSecondary, style = MaterialTheme.typography.titleMedium)
    }
}

@Composable
fun HistoryCard(
    entity: WatchHistoryEntity,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // Progress is position over duration, as a whole percent. For example, 30000 of 120000 ms
    // gives 25. A position past the end, such as 130000 of 120000, gives 108, which is coerced to
    // 100. A zero or negative duration skips the division and shows 0.
    val percent = if (entity.durationMs > 0)
        ((entity.positionMs.toFloat() / entity.durationMs) * 100).toInt().coerceIn(0, 100) else 0
    Column {
        // The aspect ratio derives the height from the grid cell width as 2:3. Clipping before the
        // background rounds the surface color too. The whole poster area is the open target.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(TvSurface)
                .clickable(onClick = onOpen),
        ) {
            // Crop fills the 2:3 box, trimming posters with other proportions. The TvSurface
            // background shows through while the image loads or if it fails.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(entity.poster).crossfade(true).build(),
                contentDescription = entity.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // This box is declared after the image, so it draws on top. The 0xCC alpha makes the
            // black strip mostly opaque, keeping the cyan text readable over bright posters.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .background(Color(0xCC000000))
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            ) {
                // The episode name and percent share one line. Long names are ellipsized, and the
                // percent at the end can be cut off with them.
                Text(
                    text = "${entity.episodeName} · $percent%",
                    color = TvAccentCyan,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = entity.title,
            color = TvTextPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        // The delete button is a separate focus target below the title, apart from the clickable
        // poster.
        TvFocusableButton(
            text = "删除",
            onClick = onDelete,
            height = 32.dp,
            horizontalPadding = 12.dp,
        )
    }
}

/**
 * Uses the same poster, title and button layout as HistoryCard, but has no progress overlay, since
 * a favorite carries no playback position.
 */
@Composable
fun FavoriteCard(
    entity: FavoriteEntity,
    onOpen: () -> Unit,
    onRemove: () -> Unit,
) {
    Column {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(10.dp))
                .background(TvSurface)
                .clickable(onClick = onOpen),
        ) {
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(entity.poster).crossfade(true).build(),
                contentDescription = entity.title,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            text = entity.title,
            color = TvTextPrimary,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(Modifier.height(6.dp))
        // Removal goes through the onRemove callback. FavoritesScreen wires it to the view model's
        // remove.
        TvFocusableButton(
            text = "取消收藏",
            onClick = onRemove,
            height = 32.dp,
            horizontalPadding = 12.dp,
        )
    }
}
