/*
 * Drives HomeViewModel against CmsStubServer instances that serve a catalog from a directory.
 * homeOn starts a server, waits for preset seeding, adds and activates a source for it, builds the
 * view model and waits for its first page. The tests cover category chips, filtering and paging
 * that stops on an empty or repeated page; chip building from a hand-written class list; and the
 * mapping of exceptions to user-facing messages.
 */
package com.veltetix.app.ui.screens.home

import androidx.test.core.app.ApplicationProvider
import com.veltetix.app.awaitMain
import com.veltetix.app.VelteTixApplication
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.file.Files
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.cms.CmsStubServer

@RunWith(RobolectricTestRunner::class)
class HomeViewModelTest {

    private val app = ApplicationProvider.getApplicationContext<VelteTixApplication>()
    private val servers = mutableListOf<CmsStubServer>()

    @After
    fun stopServers() = servers.forEach { it.stop() }

    /** Idles the paused main looper (viewModelScope) until [done] holds; repositories run on IO. */
    private fun await(what: String, done: () -> Boolean) {
        // The polled value is the Boolean itself, so the identity predicate ends the wait once
        // done returns true, or fails after 15 s.
        awaitMain(what, done, 15_000) { it }
    }

    /** Starts a stand-in on [root], makes it the active source and opens home on it. */
    private fun homeOn(root: File, name: String): Pair<CmsStubServer, HomeViewModel> {
        val server = CmsStubServer(0, root).also { it.start(); servers += it }
        val sources = app.sourceRepository
        // The app seeds its preset sources on start; activating ours before that ends would be undone.
        await("preset seeding") { runBlocking { sources.getActiveSource() } != null }
        runBlocking {
            // addSource returns a Result; getOrThrow fails the test if adding fails, otherwise the
            // new key is made active.
            sources.setActive(sources.addSource(name, "${server.baseUrl()}/api.php/provide/vod/").getOrThrow().key)
        }
        val vm = HomeViewModel(app)
        // More than one category means the class list arrived on top of the fixed first chip.
        await("first page") { vm.uiState.value.let { !it.isLoading && it.categories.size > 1 } }
        return server to vm
    }

    @Test
    fun homeShowsCategoriesFiltersAndPagesTheActiveSource() {
        val (server, vm) = homeOn(File("stubs/cms-server"), "替身源")
        val state = { vm.uiState.value }
        // The fixed 推荐 and 漫威 chips come first, followed by the catalog's classes in their own
        // order.
        assertEquals(listOf("推荐", "漫威", "动作片", "科幻片", "喜剧片", "国产剧"), state().categories.map { it.name })
        assertEquals("替身源", state().activeSourceName)
        assertEquals(5, state().items.size)

        vm.selectCategory(7)
        await("科幻片") { !state().isLoading }
        assertEquals(listOf("流浪地球", "星际穿越", "沙丘"), state().items.map { it.title })

        vm.selectCategory(HomeViewModel.MARVEL_TYPE_ID)
        await("漫威") { !state().isLoading }
        assertEquals(listOf("复仇者联盟4：终局之战", "蜘蛛侠：英雄无归", "钢铁侠"), state().items.map { it.title })

        vm.selectCategory(0)
        await("推荐") { !state().isLoading }
        // Pages of 5: page 2 brings 10 items and page 3 brings 12 with only two new ones, yet
        // paging continues until page 4 comes back empty. Only then does hasMore turn false.
        vm.loadMore()
        await("page 2") { state().items.size == 10 }
        assertTrue(server.requests.any { "t=0&pg=2" in it })
        vm.loadMore()
        await("page 3") { state().items.size == 12 }
        vm.loadMore()
        await("the empty page past the end") { !state().hasMore && !state().isLoadingMore }
        // With hasMore false, loadMore does nothing: the count stays 12 and no pg=5 request is
        // sent.
        vm.loadMore()
        assertEquals(12, state().items.size)
        assertFalse(server.requests.any { "pg=5" in it })
    }

    @Test
    fun chipsComeFromTheClassListAndARepeatedPageEndsPaging() {
        // A temporary directory holds a catalog built for this test only.
        val root = Files.createTempDirectory("cms").toFile()
        // Two sub-categories (fewer than 3): all classes are used; duplicate, zero, unparseable and blank ones are skipped.
        val classes = """{"type_id":"1","type_pid":0,"type_name":"电影"},{"type_id":"12.0","type_pid":"1","type_name":" 动作 "},
            {"type_id":1,"type_pid":2,"type_name":"重复"},{"type_id":0,"type_pid":0,"type_name":"全部"},
            {"type_id":"x","type_pid":0,"type_name":"坏"},{"type_id":5,"type_pid":0,"type_name":" "}"""
        // Page 2 (items 6 and 7) only repeats ids already on page 1.
        val vods = (1..7).joinToString(",") { """{"vod_id":${(it - 1) % 5 + 1},"vod_name":"片$it","type_id":1}""" }
        // Items 6 and 7 get ids 1 and 2, the same ids as items on page 1, through (it - 1) % 5 +
        // 1.
        File(root, "catalog.json").writeText("""{"class":[$classes],"list":[$vods]}""")
        val (server, vm) = homeOn(root, "")

        // Of six classes only two survive. "12.0" becomes 12 and " 动作 " is trimmed; the duplicate
        // 1, the 0, the "x" and the blank name are dropped, and the two fixed chips stay in front.
        assertEquals(listOf(0 to "推荐", HomeViewModel.MARVEL_TYPE_ID to "漫威", 1 to "电影", 12 to "动作"),
            vm.uiState.value.categories.map { it.typeId to it.name })
        assertTrue(vm.uiState.value.hasMore)
        vm.loadMore()
        // Page 2 contains only ids already shown, so paging ends and none of its items are added,
        // leaving 5.
        await("page 2") { !vm.uiState.value.hasMore && !vm.uiState.value.isLoadingMore }
        vm.loadMore()
        assertEquals(5, vm.uiState.value.items.size)
        // After the repeated page, a further loadMore sends no pg=3 request.
        assertFalse(server.requests.any { "pg=3" in it })
    }

    @Test
    fun failuresMapToFriendlyMessages() {
        assertEquals("找不到影视源服务器，请检查网络连接或更换影视源", UnknownHostException("h").toFriendlyMessage())
        assertEquals("影视源响应超时，请稍后重试或更换影视源", SocketTimeoutException().toFriendlyMessage())
        assertEquals("安全连接建立失败，请更换影视源", SSLHandshakeException("x").toFriendlyMessage())
        // A ConnectException keeps its own message after the prefix. A plain IOException with no
        // message falls back to 连接失败.
        assertEquals("网络异常：refused", ConnectException("refused").toFriendlyMessage())
        assertEquals("网络异常：连接失败", IOException().toFriendlyMessage())
        // An IllegalStateException's non-blank message is shown as is; a blank one gives the
        // generic retry text.
        assertEquals("尚未配置影视源", IllegalStateException("尚未配置影视源").toFriendlyMessage())
        assertEquals("加载失败，请重试", IllegalStateException(" ").toFriendlyMessage())
    }
}
