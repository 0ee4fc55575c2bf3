/*
 * Runs an update download from a coroutine while a shared Compose state mirrors its progress. Each
 * progress value is written into downloadProgress, and onDone sets it back to null.
 */
package com.veltetix.app.ui.screens.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.veltetix.app.update.UpdateInfo
import com.veltetix.app.update.UpdateManager

private class DownloadAction(private val context: Context, private val info: UpdateInfo, private val downloadProgress: MutableState<Int?>) {
    suspend fun download() {
        // Null after onDone lets readers of downloadProgress treat null as idle. The manifest
        // address is fixed here, while the APK address comes from info.
        UpdateManager.downloadAndInstallApk(
            context = context,
            versionJsonUrl = "https://tvbox.example/version.json",
            apkUrl = info.apkUrl,
            onProgress = { progress -> downloadProgress.value = progress },
            onDone = { downloadProgress.value = null }
        )
    }
}
