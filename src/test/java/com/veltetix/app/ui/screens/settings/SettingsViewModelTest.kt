/*
 * Drives the settings view model through one scenario in order: it moves the active mark, rejects
 * and then accepts a manual source, starts the LAN server, and posts to it as the phone page
 * would. After each action the test polls state or events with waitFor, because the view model
 * applies these changes asynchronously.
 */
package com.veltetix.app.ui.screens.settings

import com.veltetix.app.data.repository.PresetSources
import com.veltetix.app.server.LanEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest : SettingsTestBase() {

    @Test fun managesSourcesAndAnswersThePhonePage() {
        assertTrue(state.sources.map { it.api }.containsAll(PresetSources.list.map { it.api }))
        // Exactly one source carries the active mark, and its key must equal activeKey; single
        // throws if there are zero or several.
        assertEquals(state.sources.single { it.isActive }.key, state.activeKey)
        // Mock sources are never picked as the new active one.
        val other = state.sources.first { !it.isActive && !it.isMock }.key
        vm.setActive(other)
        waitFor("mark moved") { state.activeKey == other }

        vm.openManualDialog()
        vm.addManualSource("x", "ftp://x")
        waitFor("address error") { state.manualError != null }
        assertTrue(state.manualError!!.contains("http://"))
        assertTrue(state.manualDialogVisible)
        // The address is built from the stub server's own base URL, so it holds on whatever port
        // that server was given.
        val cmsApi = "${cms.baseUrl()}/api.php/provide/vod/"
        vm.addManualSource("本地替身", cmsApi)
        waitFor("added, dialog closed") { !state.manualDialogVisible && state.sources.any { it.api == cmsApi } }
        assertEquals("本地替身", state.sources.single { it.api == cmsApi }.name)

        vm.startServer()
        assertTrue(state.serverRunning)
        assertTrue(state.serverUrl.endsWith(":8989"))
        assertNotNull(state.qrBitmap)
        assertTrue(post("push_config", "url", "${cms.baseUrl()}/config.json").contains("正在拉取多源配置"))
        waitFor("import toast") { state.toast?.startsWith("已导入") == true && !state.busy }
        // The pushed config gives three imported and three skipped sources, and the
        // ConfigPushed(3) event checked next must carry the same count.
        assertEquals("已导入 3 个源，跳过 3 个", state.toast)
        assertTrue(events.contains(LanEvent.ConfigPushed(3)))
        waitFor("imported listed") { state.sources.any { it.name == "示例资源 B" } }

        assertTrue(post("search", "keyword", "流浪地球").contains("已在电视上搜索"))
        waitFor("search event") { events.contains(LanEvent.SearchRequested("流浪地球")) }
        // A blank keyword gets an error reply instead of a search.
        assertTrue(post("search", "keyword", " ").contains("搜索关键词不能为空"))
    }
}
