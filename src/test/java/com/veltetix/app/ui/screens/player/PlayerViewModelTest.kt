/*
 * Tests PlayerViewModel, whose ExoPlayer runs on Robolectric's paused main looper and loads media
 * from a CmsStubServer. open puts an item with the given lines into MediaCache under id v1 and
 * builds a view model at the requested line and episode. waitFor advances the looper clock until a
 * condition holds. The tests cover episode and line switching with history saving, index clamping
 * and wrapping, seek-preview bounds, automatic advance to the next episode and the stop after the
 * last one.
 */
package com.veltetix.app.ui.screens.player

import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.MediaCache
import com.veltetix.app.data.model.Episode
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.model.PlaySource
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import stubs.cms.CmsStubServer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlayerViewModelTest {
    /**
     * A getter, so every access reads the application Robolectric currently holds.
     */
    private val app get() = RuntimeEnvironment.getApplication() as VelteTixApplication
    private val server = CmsStubServer()
    /**
     * Each view model built by open is kept so tearDown can release its player.
     */
    private val vms = mutableListOf<PlayerViewModel>()

    @Before fun setUp() = server.start()

    @After fun tearDown() {
        vms.forEach { it.releasePlayer() }
        server.stop()
        MediaCache.clear()
    }

    private fun url(path: String) = server.baseUrl() + path
    /**
     * Each episode URL carries the line name and episode number as a query, so the current URI
     * shows both; for example line("线路B", 2) yields ?线路B=1 and ?线路B=2.
     */
    private fun line(name: String, n: Int) = PlaySource(name, (1..n).map { Episode("第${it}集", url("/media/sample.mp4?$name=$it")) })

    private fun open(line: Int, episode: Int, vararg lines: PlaySource): PlayerViewModel {
        MediaCache.put(MediaItem(id = "v1", title = "测试片", playSources = lines.toList()), "stub")
        return PlayerViewModel(app, "v1", line, episode).also { vms += it }
    }

    /** ExoPlayer runs on the paused main looper: advance its clock in steps until [cond] holds. */
    private fun waitFor(cond: () -> Boolean) {
        // Gives at most 150 steps of 100 ms looper time, 15 s in all, before failing.
        repeat(150) {
            if (cond()) return
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(10)
        }
        fail("timed out")
    }

    /**
     * Turns a missing media item into the string "null", which then fails the URL comparisons.
     */
    private fun uri(vm: PlayerViewModel) = vm.player.currentMediaItem?.localConfiguration?.uri.toString()
    private fun history() = runBlocking { app.mediaRepository.findHistory("v1") }

    @Test fun playsServerMediaSwitchesEpisodeAndLineAndSavesHistory() {
        val a = PlaySource("线路A", listOf(Episode("第1集", url("/media/sample.mp4")), Episode("第2集", url("/media/hls/index.m3u8"))))
        val b = line("线路B", 2)
        val vm = open(0, 0, a, b)
        // A request reaching the server shows the player really began loading, not just that state
        // changed.
        waitFor { server.requests.any { it.contains("/media/sample.mp4") } }

        vm.selectEpisode(1)
        // selectEpisode swaps the player's media item at once, so the URI is checked without
        // waiting.
        assertEquals(a.episodes[1].url, uri(vm))
        waitFor { server.requests.any { it.contains("/media/hls/index.m3u8") } }

        vm.selectLine(1)
        // Switching lines keeps episode index 1, and the URI now comes from line B.
        assertEquals(1, vm.uiState.value.currentEpisodeIndex)
        assertEquals(b.episodes[1].url, uri(vm))
        vm.saveProgressNow()
        // saveProgressNow writes history asynchronously, so the test polls until the record names
        // line B.
        waitFor { history()?.lineName == "线路B" }
        assertEquals("第2集", history()!!.episodeName)
        assertEquals(1, history()!!.episodeIndex)
    }

    @Test fun clampsLineAndEpisodeWrapsLinesAndBoundsSeekPreview() {
        val a = line("A", 3)
        val b = line("B", 2)
        // The line without episodes is dropped; start 5/9 clamps to the last line and its last episode.
        val vm = open(5, 9, a, PlaySource("空", emptyList()), b)
        var s = vm.uiState.value
        assertEquals(listOf("A", "B"), s.lines.map { it.name })
        assertEquals(1 to 1, s.currentLineIndex to s.currentEpisodeIndex)
        // Index 5 is past B's two episodes and clamps to 1.
        vm.selectEpisode(5)
        assertEquals(1, vm.uiState.value.currentEpisodeIndex)

        vm.switchToNextLine() // B → A (wraps), keeps episode 2
        s = vm.uiState.value
        assertEquals(0 to 1, s.currentLineIndex to s.currentEpisodeIndex)
        vm.selectEpisode(2)
        vm.switchToNextLine() // A episode 3 → B, clamped to its last episode
        s = vm.uiState.value
        assertEquals(1 to 1, s.currentLineIndex to s.currentEpisodeIndex)
        assertEquals(b.episodes[1].url, uri(vm))

        // Unknown duration: only the lower bound applies.
        vm.previewSeek(-15_000L)
        // From position 0, a step back of 15 s clamps to 0, and any preview also shows the OSD.
        assertEquals(0L, vm.uiState.value.seekPreviewMs)
        assertTrue(vm.uiState.value.osdVisible)
        vm.previewSeek(15_000L)
        vm.previewSeek(15_000L)
        // Previews add up from the previous preview: 15 000 + 15 000 = 30 000.
        assertEquals(30_000L, vm.uiState.value.seekPreviewMs)
        vm.commitSeek()
        assertNull(vm.uiState.value.seekPreviewMs)
        // Committing clears the preview and moves the position to the previewed value.
        assertEquals(30_000L, vm.uiState.value.positionMs)

        waitFor { vm.uiState.value.durationMs > 0 }
        // After commit the preview starts from 30 000, so 60 000 more would be 90 000. It clamps
        // to the known duration, as long as the sample is shorter than that.
        vm.previewSeek(60_000L)
        assertEquals(vm.uiState.value.durationMs, vm.uiState.value.seekPreviewMs)
    }

    @Test fun endOfEpisodePlaysNextAndStopsAfterTheLast() {
        val a = line("A", 2)
        val vm = open(0, 0, a)
        vm.switchToNextLine()
        // With a single line there is nothing to switch to, so only a toast is set.
        assertEquals("只有一条线路，无法切换", vm.uiState.value.toast)

        // No call selects episode 2; playing episode 1 to its end advances the index by itself.
        waitFor { vm.uiState.value.currentEpisodeIndex == 1 }
        assertEquals(a.episodes[1].url, uri(vm))
        waitFor { vm.uiState.value.ended }
        assertEquals(1, vm.uiState.value.currentEpisodeIndex)
        // After the last episode ends, the index stays on it and the finished toast is set.
        assertEquals("全部剧集已播放完毕", vm.uiState.value.toast)
        // The final history record holds the last episode with its position equal to its duration.
        waitFor { history()?.let { it.episodeIndex == 1 && it.durationMs > 0 && it.positionMs == it.durationMs } == true }
    }
}
