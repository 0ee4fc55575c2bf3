/*
 * Plays one episode full screen and maps remote keys to PlayerViewModel calls. The screen renders
 * the ViewModel's uiState and sends every action back as a vm call, so it keeps no playback state
 * of its own. Focus moves between three requesters: the root, which handles D-pad seeking while
 * the OSD is hidden; the OSD's play button; and the error box's retry button. Leaving the screen
 * saves progress on back, and the effects restore keep-screen-on and release the player. The OSD
 * helpers below read the same state and call the same vm.
 */
package com.veltetix.app.ui.screens.player

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvBadgeBackground
import com.veltetix.app.ui.theme.TvBlack
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvScrimSolid
import com.veltetix.app.ui.theme.TvScrimTransparent
import com.veltetix.app.ui.theme.TvSurfaceVariant
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary
import java.util.Locale

/**
 * The speed row finds the current speed by exact Float match. A speed not in this list gives -1 as
 * the selected index.
 */
private val SPEEDS = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)

/**
 * 播放页：全屏视频 + 底部 OSD（进度 / 播放控制 / 选集 / 线路 / 倍速 / 画面比例）。
 * OSD 隐藏时：OK 显示 OSD，左右键预览快退/快进，OK 确认跳转。
 */
@Composable
fun PlayerScreen(vodId: String, line: Int, episode: Int, onBack: () -> Unit) {
    // This cast assumes the manifest's application class is VelteTixApplication.
    val app = LocalContext.current.applicationContext as VelteTixApplication
    // The key includes vodId, line and episode, so each combination gets its own ViewModel instead
    // of reusing an earlier one.
    val vm = viewModel<PlayerViewModel>(
        key = "player_${vodId}_${line}_$episode",
        factory = PlayerViewModel.factory(app, vodId, line, episode)
    )
    val state by vm.uiState.collectAsStateWithLifecycle()

    // 播放期间保持屏幕常亮；离开时恢复并释放播放器
    val view = LocalView.current
    // The returned KeepScreenOnReset is the dispose handler, so it runs when the screen leaves
    // composition or the view changes.
    DisposableEffect(view) {
        view.keepScreenOn = true
        KeepScreenOnReset(view)
    }
    // Keyed on vm, so the dispose step runs once for each ViewModel instance.
    DisposableEffect(vm) { ReleasePlayerOnDispose(vm) }

    // The first back press only hides the OSD. Progress is saved before onBack so the save is
    // issued while this screen's ViewModel is still in use.
    BackHandler {
        if (state.osdVisible) {
            vm.setOsdVisible(false)
        } else {
            vm.saveProgressNow()
            onBack()
        }
    }

    val rootFocus = remember { FocusRequester() }
    val playFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // The OSD takes focus when it opens, then the error's 重试 when one shows; otherwise the root
    // holds it for the D-pad keys below.
    LaunchedEffect(state.osdVisible, state.errorMessage != null) {
        // requestFocus throws if the target is not attached yet, for example while the OSD is
        // still animating in. runCatching drops that case.
        runCatching {
            when {
                state.osdVisible -> playFocus.requestFocus()
                state.errorMessage != null -> retryFocus.requestFocus()
                else -> rootFocus.requestFocus()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(TvBlack)
            .focusRequester(rootFocus)
            .onPreviewKeyEvent { event ->
                // D-pad seeking only while the OSD is hidden (and no error is shown) or a preview is
                // pending; otherwise the keys move focus through the OSD as usual.
                val seeking = state.seekPreviewMs != null
                // Only KeyDown is handled, so one press moves one step, not two. Returning false
                // lets the event continue to normal focus handling.
                if (event.type != KeyEventType.KeyDown || !(seeking || (!state.osdVisible && state.errorMessage == null))) {
                    return@onPreviewKeyEvent false
                }
                when (event.key) {
                    // Each press passes a fixed 15,000 ms delta; previewSeek decides how deltas
                    // combine.
                    Key.DirectionLeft -> { vm.previewSeek(-15_000L); true }
                    Key.DirectionRight -> { vm.previewSeek(15_000L); true }
                    Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> {
                        // While a preview is pending, OK commits it; otherwise OK toggles the OSD.
                        if (seeking) vm.commitSeek() else vm.toggleOsd()
                        true
                    }
                    else -> false
                }
            }
            .focusable()
            .pointerInput(vm) { detectTapGestures(onTap = ToggleOsdAction(vm)) },
        contentAlignment = Alignment.Center,
    ) {
        // When the aspect gives a ratio, the view is sized to it below; otherwise it fills the
        // screen.
        val ratio = state.aspect.aspectRatio
        AndroidView(
            factory = { ctx ->
                PlayerView(ctx).apply {
                    useController = false
                    player = vm.player
                }
            },
            update = {
                // FIT letterboxes, FILL crops to fill the screen; 16:9 / 4:3 stretch the video into a
                // view of that fixed ratio.
                it.resizeMode = when (state.aspect) {
                    PlayerAspect.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    PlayerAspect.FILL -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    else -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                }
            },
            modifier = if (ratio != null) Modifier.aspectRatio(ratio) else Modifier.fillMaxSize(),
        )

        // The spinner is hidden while an error is shown, so the two never overlap.
        if (state.isBuffering && state.errorMessage == null) {
            CircularProgressIndicator(modifier = Modifier.size(48.dp), strokeWidth = 4.dp, color = TvAccentCyan)
        }

        // The error box appears whenever errorMessage is non-null, whatever the OSD state.
        state.errorMessage?.let { message ->
            Column(
                modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(TvBadgeBackground).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(message, color = TvTextPrimary)
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // retryFocus is attached here. The focus effect above can only reach this
                    // button after the box is composed.
                    TvFocusableButton(text = "重试", onClick = vm::retry, modifier = Modifier.focusRequester(retryFocus))
                    TvFocusableButton(text = "切换线路", onClick = vm::switchToNextLine)
                }
            }
        }

        // The toast is drawn while state.toast is set; clearing it is left to the ViewModel.
        state.toast?.let { toast ->
            Text(
                toast,
                color = TvTextPrimary,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 32.dp)
                    .clip(RoundedCornerShape(50))
                    .background(TvBadgeBackground)
                    .padding(horizontal = 20.dp, vertical = 10.dp),
            )
        }

        // The OSD slides in from half its own height below the bottom edge and leaves the same
        // way.
        AnimatedVisibility(
            visible = state.osdVisible,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = SlideInFromHalfHeight),
            exit = slideOutVertically(targetOffsetY = SlideOutToHalfHeight),
        ) {
            // playFocus lives inside the OSD, so a request before the OSD is composed fails and is
            // ignored.
            PlayerOsd(state = state, vm = vm, playFocus = playFocus)
        }
    }
}

/**
 * Lays out the OSD from top to bottom: title and line, progress, transport buttons, then the chip
 * rows. Each row reports a choice back to vm through its action.
 */
@Composable
private fun PlayerOsd(state: PlayerUiState, vm: PlayerViewModel, playFocus: FocusRequester) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(TvScrimTransparent, TvScrimSolid)))
            .padding(horizontal = TvDimens.ScreenPaddingH, vertical = TvDimens.ScreenPaddingV),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(state.title, style = MaterialTheme.typography.headlineSmall, color = TvTextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.width(12.dp))
            Text(state.lineName, color = TvAccentCyan, style = MaterialTheme.typography.bodyMedium)
        }
        OsdProgress(state)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            TvFocusableButton(
                text = if (state.isPlaying) "暂停" else "播放",
                onClick = TogglePlayPauseAction(vm),
                modifier = Modifier.focusRequester(playFocus),
            )
            TvFocusableButton(text = "−15秒", onClick = SeekBackAction(vm))
            TvFocusableButton(text = "+15秒", onClick = SeekForwardAction(vm))
        }
        // The episode and line rows take their selected index straight from state. Empty lists
        // hide the row.
        OsdChipRow("选集", state.episodes.map { it.name }, state.currentEpisodeIndex, SelectEpisodeAction(vm))
        OsdChipRow("线路", state.lines.map { it.name }, state.currentLineIndex, SelectLineAction(vm))
        val setSpeed = SetSpeedAction(vm)
        // Maps a chip index back to its SPEEDS value, for example index 3 gives 1.25f.
        OsdChipRow("倍速", SPEEDS.map { "${it}x" }, SPEEDS.indexOf(state.speed)) { setSpeed(SPEEDS[it]) }
        val setAspect = SetAspectAction(vm)
        // The aspect chips use the enum ordinal, so their order always matches
        // PlayerAspect.entries.
        OsdChipRow("画面", PlayerAspect.entries.map { it.label }, state.aspect.ordinal) { setAspect(PlayerAspect.entries[it]) }
    }
}

/**
 * Draws the progress bar and time text, showing the seek preview in place of the position when one
 * is pending.
 */
@Composable
private fun OsdProgress(state: PlayerUiState) {
    // A pending seek preview is drawn in place of the playing position.
    val shownMs = state.seekPreviewMs ?: state.positionMs
    // Example: 30,000 ms of 120,000 ms gives 0.25. A duration of 0 gives 0 without dividing.
    val played = if (state.durationMs > 0) (shownMs.toFloat() / state.durationMs).coerceIn(0f, 1f) else 0f
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp))
                .background(TvSurfaceVariant),
        ) {
            // bufferedPercent runs from 0 to 100, so 40 becomes a 0.4 width. It is drawn first, so
            // the played bar covers it.
            Box(Modifier.fillMaxWidth(state.bufferedPercent / 100f).height(6.dp).background(Color.White.copy(alpha = 0.3f)))
            Box(Modifier.fillMaxWidth(played).height(6.dp).background(TvAccentCyan))
        }
        Spacer(Modifier.width(16.dp))
        // The text turns cyan while a preview is pending, so a target time can be told apart from
        // the playing position.
        Text(
            "${formatTime(shownMs)} / ${formatTime(state.durationMs)}",
            color = if (state.seekPreviewMs != null) TvAccentCyan else TvTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun OsdChipRow(title: String, items: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit) {
    // With no items, nothing is drawn, not even the title.
    if (items.isEmpty()) return
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = TvTextSecondary, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.width(56.dp))
        val chip = OsdChipRowItem(items, selectedIndex, onSelect)
        TvLazyRow(
            contentPadding = PaddingValues(vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Keys combine title, index and text, for example "倍速-2-1.0x".
            items(items.size, key = OsdChipKey(title, items)) { index -> chip(this, index) }
        }
    }
}

/** 3_725_000 ms gives "1:02:05"; under an hour "02:05". */
private fun formatTime(ms: Long): String {
    // Negative input is clamped to 0, and milliseconds are truncated: 59,999 ms gives "00:59".
    val total = ms.coerceAtLeast(0) / 1000
    val h = total / 3600
    // Locale.US keeps ASCII digits whatever the device language.
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, total % 3600 / 60, total % 60)
    else String.format(Locale.US, "%02d:%02d", total / 60, total % 60)
}
