/*
 * Holds one read-only snapshot of the settings screen, starting empty, with no server running,
 * nothing busy and the manual-entry dialog hidden.
 */
package com.veltetix.app.ui.screens.settings

import android.graphics.Bitmap
import com.veltetix.app.data.local.entity.ApiSourceEntity

data class SettingsUiState(
    val sources: List<ApiSourceEntity> = emptyList(),
    val activeKey: String = "",
    val serverUrl: String = "",
    val qrBitmap: Bitmap? = null,
    val serverRunning: Boolean = false,
    val busy: Boolean = false,
    val toast: String? = null,
    val manualDialogVisible: Boolean = false,
    val manualError: String? = null,
)
