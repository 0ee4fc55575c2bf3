/*
 * Tests DetailViewModel against a CmsStubServer catalog. setUp starts the server, waits for
 * first-run seeding, removes every stored source, adds one source pointing at the server and
 * empties MediaCache. The first test opens title 110, whose saved fastest line is the 404 line,
 * and checks speed measurement, best-line selection, favourite toggling, the play callback and the
 * saved fastest line. The second test builds a cached item whose first line is a local socket
 * serving ten bytes slowly. It checks that a line the user picked is kept with a slow hint until
 * switchToFastestLine moves to the fast line.
 */
package com.veltetix.app.ui.screens.detail

import androidx.test.core.app.ApplicationProvider
import com.veltetix.app.awaitMain
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.MediaCache
import com.veltetix.app.data.local.AppSettingsStore
import com.veltetix.app.data.model.Episode
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.model.PlaySource
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cms.CmsStubServer

@RunWith(RobolectricTestRunner::class)
class DetailViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<VelteTixApplication>()
    private val repo = app.mediaRepository
    private val server = CmsStubServer()

    @Before
    fun setUp() = runBlocking {
        server.start()
        // Let the app's own first-run seeding finish, then keep only the stand-in source.
        repeat(100) { if (!AppSettingsStore(app).isPresetSeeded()) Thread.sleep(50) }
        val dao = app.database.apiSourceDao()
        // Every stored source is deleted, so the server added next is the only one.
        dao.getAll().forEach { dao.deleteByKey(it.key) }
        app.sourceRepository.addSource("站A", "${server.baseUrl()}/api.php/provide/vod/")
        // The cache is emptied so each test starts without items cached earlier, such as the
        // rule-1 item the second test puts.
        MediaCache.clear()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Uses awaitMain's default 10 s timeout, idling the main looper between reads.
     */
    private fun <T> poll(get: () -> T, cond: (T) -> Boolean): T = awaitMain("detail", get, until = cond)

    private fun DetailViewModel.await(cond: (DetailUiState) -> Boolean) = poll({ uiState.value }, cond)

    @Test
    fun openTitle_measuresLines_picksFastest_favourites_savesLineOnPlay() {
        // An earlier visit saved the broken line, so the view opens on it; the test then moves to the fastest.
        runBlocking { repo.saveFastestLine(ID, BROKEN_LINE, 1) }
        val vm = DetailViewModel(app, ID)
        // The speed test is finished only when the item is loaded, testing has stopped and at
        // least one line speed is recorded.
        val s = vm.await { it.item != null && !it.speedTesting && it.lineSpeeds.isNotEmpty() }
        assertEquals("三体", s.item!!.title)
        val names = s.item.playSources.map { it.name }
        val good = names.indexOf(GOOD_LINE)
        assertTrue(s.lineSpeeds[good]!! > 0)
        // The line the server answers with 404 is recorded as 0 bytes per second rather than left
        // out.
        assertEquals(0L, s.lineSpeeds[names.indexOf(BROKEN_LINE)])
        assertTrue(server.requests.any { it.startsWith("/media/hls/seg0.ts") }) // measured the media, not the playlist
        // The saved line was the broken one, yet both the best and the selected index end on the
        // good line, because the view model picked it itself.
        assertEquals(good, s.bestLineIndex)
        assertEquals(good, s.selectedLine)
        assertFalse(s.showSlowHint)

        vm.toggleFavorite()
        // Adding a favourite sets isFavorite and the toast; the repository check below confirms
        // the row was stored.
        assertEquals("已加入收藏", vm.await { it.isFavorite }.toast)
        assertTrue(runBlocking { repo.observeFavorites().first() }.any { it.vodId == ID })
        vm.toggleFavorite()
        vm.await { !it.isFavorite }
        assertFalse(runBlocking { repo.observeFavorites().first() }.any { it.vodId == ID })

        var launched: Pair<Int, Int>? = null
        vm.selectEpisode(2)
        // onPlay hands the selected line index and episode index to the callback; here the good
        // line and episode 2.
        vm.onPlay { line, episode -> launched = line to episode }
        assertEquals(good to 2, launched)
        // Saving the played line happens asynchronously, so the stored record is polled until its
        // speed equals the one measured for the good line.
        val saved = poll({ runBlocking { repo.fastestLine(ID) } }) { it?.bytesPerSec == s.lineSpeeds[good] }!!
        assertEquals(GOOD_LINE, saved.lineName)
    }

    @Test
    fun userPickedSlowLine_isKept_withHint_untilSwitchToFastest() {
        // A line that sends 10 bytes after 300 ms: far below the slow threshold.
        val slow = ServerSocket(0)
        // Serves one connection: reads the request, sends headers, waits 300 ms and then sends the
        // ten body bytes. That gives roughly 33 bytes per second, inside the 1..300000 range
        // asserted below.
        thread(isDaemon = true) {
            slow.accept().use { socket ->
                socket.getInputStream().read(ByteArray(8192))
                socket.getOutputStream().apply {
                    write("HTTP/1.1 200 OK\r\nContent-Length: 10\r\nConnection: close\r\n\r\n".toByteArray())
                    flush(); Thread.sleep(300); write(ByteArray(10)); flush()
                }
            }
        }
        val slowUrl = "http://127.0.0.1:${slow.localPort}/slow.mp4"
        // The item is put straight into MediaCache under rule-1, so the view model builds its
        // lines from it. The slow line has two episodes and the fast line one.
        MediaCache.put(MediaItem("rule-1", "测速", playSources = listOf(
            PlaySource("慢线", listOf(Episode("第1集", slowUrl), Episode("第2集", slowUrl))),
            PlaySource("快线", listOf(Episode("第1集", "${server.baseUrl()}/media/sample.mp4"))),
        )), "")
        val vm = DetailViewModel(app, "rule-1")
        // These selections happen before any speed is known, so they count as the user's pick and
        // block the automatic choice.
        vm.selectLine(0)
        vm.selectEpisode(1)
        val s = vm.await { !it.speedTesting && it.lineSpeeds.size == 2 }
        // The fast line must measure more than twice the slow one for index 1 to be best.
        assertTrue(s.lineSpeeds[0]!! in 1..300_000L && s.lineSpeeds[1]!! > s.lineSpeeds[0]!! * 2)
        assertEquals(1, s.bestLineIndex)
        assertEquals(0, s.selectedLine) // no auto-select after the user's pick
        assertTrue(s.showSlowHint)

        vm.switchToFastestLine()
        // The switch updates state synchronously, so it is read without awaiting. Episode 1
        // becomes 0 because the fast line has only one episode.
        val switched = vm.uiState.value
        assertEquals(1 to 0, switched.selectedLine to switched.selectedEpisode)
        assertFalse(switched.showSlowHint)
        // Frees the port once the slow line's single connection has been served.
        slow.close()
    }

    private companion object {
        // 三体: an HLS line the stand-in serves and a 备用 line it answers with 404.
        const val ID = "110"
        const val GOOD_LINE = "m3u8"
        const val BROKEN_LINE = "备用m3u8"
    }
}
