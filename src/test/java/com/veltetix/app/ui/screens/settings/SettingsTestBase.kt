/*
 * Shared fixture for the settings tests. setUp starts a CmsStubServer, records every LanEventBus
 * event into a list, builds a SettingsViewModel and waits until preset seeding has stored more
 * than two sources and marked one active. waitFor polls the main looper until a condition holds,
 * and post sends one form field to the view model's LAN server. tearDown stops both servers and
 * the event collector.
 */
package com.veltetix.app.ui.screens.settings

import com.veltetix.app.awaitMain
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.server.LanEvent
import com.veltetix.app.server.LanEventBus
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import stubs.cms.CmsStubServer

/** The app database is a process singleton: one test class per JVM, so job and rules are split. */
abstract class SettingsTestBase {
    protected val app = RuntimeEnvironment.getApplication() as VelteTixApplication
    protected val cms = CmsStubServer()
    /**
     * Synchronized because the collector may append from whichever thread emits while the test
     * reads the list.
     */
    protected val events: MutableList<LanEvent> = Collections.synchronizedList(mutableListOf())
    /**
     * Unconfined runs the collector on the emitting thread, so events are recorded without idling
     * any looper.
     */
    private val eventScope = CoroutineScope(Dispatchers.Unconfined)
    protected lateinit var vm: SettingsViewModel
    protected val state get() = vm.uiState.value

    @Before fun setUp() {
        cms.start()
        eventScope.launch { LanEventBus.events.collect { events += it } }
        vm = SettingsViewModel(app)
        // The app seeds its presets on start and activates one at the end.
        waitFor("seeding") { state.sources.size > 2 && state.activeKey.isNotEmpty() }
    }

    @After fun tearDown() {
        vm.stopServer()
        cms.stop()
        eventScope.cancel()
    }

    protected fun waitFor(what: String, cond: () -> Boolean) {
        // Returns null once the condition holds and otherwise the current state, so a timeout
        // message shows the last state seen.
        awaitMain(what, { if (cond()) null else state }) { it == null }
    }

    /**
     * Sends one form field to port 8989 and returns the response body as text.
     */
    protected fun post(path: String, key: String, value: String): String =
        OkHttpClient().newCall(
            Request.Builder().url("http://127.0.0.1:8989/$path")
                .post(FormBody.Builder().add(key, value).build()).build(),
        ).execute().use { it.body!!.string() }
}
