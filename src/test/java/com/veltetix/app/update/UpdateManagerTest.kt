/*
 * Tests the update check, download and install hand-off against a local CmsStubServer. pointAt
 * starts a server on a free port, records it for tearDown, and sets the veltetix.update.url system
 * property to that server's version.json, which is where these tests expect UpdateManager to look.
 * The first test follows a newer version from the offer through the download to the install intent
 * that Robolectric captured. The second test shows that a version equal to the installed one gives
 * a null result and that an unreachable host gives a failed Result.
 */
package com.veltetix.app.update

import android.app.Application
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.cms.CmsStubServer

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest {

    @get:Rule val tmp = TemporaryFolder()
    private val app: Application = RuntimeEnvironment.getApplication()
    private val servers = mutableListOf<CmsStubServer>()

    /**
     * Port 0 lets the system pick a free port. The property is set only after start, because
     * baseUrl reads the port the server is actually listening on.
     */
    private fun pointAt(root: File = File("stubs/cms-server")): CmsStubServer =
        CmsStubServer(0, root).also {
            it.start()
            servers += it
            System.setProperty("veltetix.update.url", "${it.baseUrl()}/version.json")
        }

    /**
     * Clearing the property stops one test's server address from leaking into the next test.
     */
    @After fun tearDown() {
        servers.forEach { it.stop() }
        System.clearProperty("veltetix.update.url")
    }

    @Test fun newerVersionIsOfferedDownloadedAndHandedToInstaller() = runBlocking {
        val server = pointAt()
        // The test fails here if the check returns a failure or a null (no update), because
        // getOrThrow and !! throw on each.
        val info = UpdateManager.checkUpdate(app).getOrThrow()!!
        assertEquals("1.1.0", info.versionName)
        assertTrue(info.notes.isNotBlank())

        val progress = mutableListOf<Int>()
        var done = false
        val file = UpdateManager.downloadAndInstallApk(
            app, UpdateManager.versionUrl, info.apkUrl, { progress += it }, { done = true },
        ).getOrThrow()

        // Progress must arrive in more than one report, never go down, and end at 100; for example
        // [0, 40, 100] passes, but [100] alone or [0, 60, 40, 100] fails.
        assertTrue("progress $progress", progress.size > 1 && progress == progress.sorted() && progress.last() == 100)
        assertTrue(done)
        assertTrue("/app-update.apk" in server.requests)
        // The saved file must match the stub's APK byte for byte.
        assertArrayEquals(File("stubs/cms-server/files/app-update.apk").readBytes(), file.readBytes())
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file), intent.data)
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
        // Masking with both flags checks that each flag is set and still allows other flags to be
        // present.
        assertEquals(flags, intent.flags and flags)
    }

    @Test fun sameVersionIsNotOfferedAndUnreachableHostFails() = runBlocking {
        // 版本文件与当前安装版本（manifest versionCode 1）相同 → 无更新
        File(tmp.newFolder("files"), "version.json")
            .writeText("""{"versionCode":1,"versionName":"1.0.0","apkUrl":"app-update.apk"}""")
        // The temporary folder becomes the server root, so the files/version.json written above is
        // the answer the check receives.
        pointAt(tmp.root)
        assertNull(UpdateManager.checkUpdate(app).getOrThrow())

        // Port 1 on loopback normally has no listener, so the connection fails, and the Result is
        // a failure rather than a null.
        System.setProperty("veltetix.update.url", "http://127.0.0.1:1/version.json")
        assertTrue(UpdateManager.checkUpdate(app).isFailure)
    }
}
