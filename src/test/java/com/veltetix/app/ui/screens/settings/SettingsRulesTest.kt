/*
 * Runs on SettingsTestBase's seeded settings screen. It checks how importConfig accepts and skips
 * entries, that a config pushed over LAN whose URL fails only sets a failure toast, and that
 * deleting the active source hands the active mark to another source. It also checks that deleting
 * an active mock source leaves a mock source active.
 */
package com.veltetix.app.ui.screens.settings

import android.os.Looper
import com.veltetix.app.server.LanEvent
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest : SettingsTestBase() {

    @Test fun importCountsFetchFailureAndDeleteHandOver() {
        val parsed = runBlocking {
            app.sourceRepository.importConfig(
                """[{"name":"ok","api":"https://a.example.com/api.php/provide/vod/"},
                   {"api":"https://A.example.com/api.php/provide/vod"}, 7, {"name":"no api"},
                   {"api":"https://b.example.com/home"}, {"api":"https://c.example.com/sites.json"}]""",
            )
        }
        // Of six entries two are imported. The second, a copy of the first differing in host case
        // and trailing slash, is skipped, as are 7, the object without api and the /home address.
        // The sites.json entry takes its host as its name.
        assertEquals(listOf("ok", "c.example.com"), parsed.imported.map { it.name })
        assertEquals(4, parsed.skipped)

        vm.startServer()
        // Posts the config URL to the view model's LAN server on port 8989. The server serves no
        // such file, so fetching it fails.
        post("push_config", "url", "${cms.baseUrl()}/no-such-config.json")
        // Failure ends with a toast starting 拉取配置失败 and busy cleared, and no ConfigPushed event is
        // sent.
        waitFor("failure toast") { state.toast?.startsWith("拉取配置失败") == true && !state.busy }
        assertFalse(events.any { it is LanEvent.ConfigPushed })

        val doomed = state.activeKey
        vm.deleteSource(doomed)
        waitFor("hand over") { state.sources.none { it.key == doomed } }
        // Deleting the active source makes the first remaining source active.
        assertEquals(state.sources.first().key, state.activeKey)

        vm.restoreMockSource()
        waitFor("mock active") { state.activeKey == "mock_demo" }
        vm.deleteSource("mock_demo")
        // After the delete request on the active mock source, the looper is idled and a mock
        // source is still listed as active.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(state.sources.any { it.isMock && it.isActive })
    }
}
