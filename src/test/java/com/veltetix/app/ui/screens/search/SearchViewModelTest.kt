/*
 * Tests SearchViewModel against a CmsStubServer catalog. setUp waits for preset seeding, deletes
 * every source and builds a fresh view model, so each test starts with only the sources it adds.
 * The tests cover typing with suggestions; search on the active source and aggregated over all
 * sources; a keyword posted to the view model's own HTTP server; a blank keyword; the no-source
 * message; a newer search beating a preset keyword; and a source whose TLS certificate the client
 * does not trust.
 */
package com.veltetix.app.ui.screens.search

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.veltetix.app.awaitMain
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.server.PendingSearch
import java.net.URLDecoder
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.cms.CmsStubServer

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SearchViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<VelteTixApplication>()
    private val server = CmsStubServer()
    private lateinit var vm: SearchViewModel

    @Before
    fun setUp() = runBlocking {
        server.start()
        // Wait for the app's first-run seeding (presets), then keep only the sources a test adds.
        val dao = app.database.apiSourceDao()
        // Waits at most 5 s for seeding to store any source, then proceeds whether or not it did.
        repeat(100) { if (dao.count() == 0) Thread.sleep(50) }
        dao.getAll().forEach { dao.deleteByKey(it.key) }
        vm = SearchViewModel(app)
    }

    @After
    fun tearDown() {
        // Stops the view model's HTTP server so a later test can start it on the same port again.
        vm.stopServer()
        server.stop()
    }

    private fun await(cond: (SearchUiState) -> Boolean): SearchUiState =
        awaitMain("search state", { vm.uiState.value }, 5_000, cond)

    /**
     * Title and year form the key the aggregated results are merged by, so comparing these lists
     * checks the merge.
     */
    private fun SearchUiState.keys() = results.map { it.title + "|" + it.year }

    @Test
    fun typeSearchAggregateAndPhoneKeyword() {
        runBlocking {
            app.sourceRepository.addSource("站A", "${server.baseUrl()}/api.php/provide/vod/")
            // The same catalog under a second address: aggregating sees every title twice.
            app.sourceRepository.addSource("站B", "http://localhost:${server.port}/api.php/provide/vod/")
        }
        vm.appendChar("f"); vm.appendChar("c")
        assertEquals("fc", vm.uiState.value.keyword)
        // Typed letters produce suggestions without a search; for "fc" the first is 复仇者联盟.
        assertEquals("复仇者联盟", vm.uiState.value.suggestions.first())

        // Current source only (站A is active).
        vm.searchSuggestion("复仇者联盟")
        val single = await { !it.loading && it.searchedSourceCount == 1 }
        assertTrue(single.results.isNotEmpty() && single.results.all { "复仇者联盟" in it.title })
        // Exactly one request with wd= so far, to the active source only.
        assertEquals(1, server.requests.count { "wd=" in it })

        // 聚合: both sources searched, merged by title|year.
        vm.setAggregate(true); vm.search()
        val merged = await { !it.loading && it.searchedSourceCount == 2 }
        assertEquals(single.keys(), merged.keys())
        // Three in total: the one earlier plus one per source for the aggregated search.
        assertEquals(3, server.requests.count { "wd=" in it })

        // A keyword posted from a phone runs on the TV.
        vm.setAggregate(false); vm.clearKeyword()
        vm.startServer()
        // The server URL shown to the user ends with port 8990, which the request below posts to.
        assertTrue(vm.uiState.value.serverUrl.endsWith(":8990"))
        val form = FormBody.Builder().add("keyword", "复仇者联盟").build()
        OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:8990/search").post(form).build())
            .execute().use { assertTrue(it.isSuccessful) }
        val pushed = await { !it.loading && it.searchedSourceCount == 1 && it.keyword == "复仇者联盟" }
        assertEquals(single.keys(), pushed.keys())
        // One more request, since aggregation is off again and only the active source is searched.
        assertEquals(4, server.requests.count { "wd=" in it })
    }

    @Test
    fun blankKeywordIgnoredAndNoSourceShowsMessage() {
        vm.appendChar(" ")
        vm.search()
        shadowOf(Looper.getMainLooper()).idle()
        // A blank keyword starts no search: the state equals the default except for the typed
        // space.
        assertEquals(SearchUiState(keyword = " "), vm.uiState.value)

        vm.searchSuggestion("复仇者联盟")
        // With every source deleted, a search ends with this error instead of results.
        assertEquals("还没有可用的影视源", await { it.error != null }.error)
    }

    @Test
    fun newerSearchReplacesPresetKeywordSearch() {
        runBlocking { app.sourceRepository.addSource("站A", "${server.baseUrl()}/api.php/provide/vod/") }
        // The keyword is set before construction, so the new view model starts a search for it on
        // its own.
        PendingSearch.keyword = "三体"
        val preset = SearchViewModel(app)
        // The user searches again before the preset keyword's search has got its source.
        preset.searchSuggestion("狂飙")
        val done = awaitMain("search state", { preset.uiState.value }, 5_000) { !it.loading }
        assertEquals(listOf("狂飙"), done.results.map { it.title })
        // Waits 300 ms and idles again, so a late result for the preset keyword would show up
        // before the checks.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("狂飙"), preset.uiState.value.results.map { it.title })
        // Request lines are percent-encoded, so they are decoded before looking for the preset
        // keyword.
        assertTrue(server.requests.none { "三体" in URLDecoder.decode(it, "UTF-8") })
    }

    @Test
    fun sourceWithUntrustedCertificateFailsSearch() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build()
        val https = CmsStubServer()
        // The certificate is generated here and added to no client trust store, so the app's
        // client rejects the handshake.
        https.makeSecure(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext().serverSocketFactory, null)
        https.start()
        try {
            runBlocking { app.sourceRepository.addSource("站S", "https://127.0.0.1:${https.port}/api.php/provide/vod/") }
            vm.searchSuggestion("三体")
            val failed = await { !it.loading && it.searchedSourceCount == 1 }
            assertTrue(failed.results.isEmpty())
            // The failure is reported with the source's name instead of throwing.
            assertEquals("「站S」搜索接口异常（可能已失效），请切换其它源", failed.error)
        } finally {
            // Stops the HTTPS server whether or not the assertions passed.
            https.stop()
        }
    }
}
