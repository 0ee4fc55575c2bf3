/*
 * On disposal, clears the host view's keepScreenOn flag, letting the display sleep again.
 */
package com.veltetix.app.ui.screens.player

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnReset(private val hostView: View) : DisposableEffectResult {
    override fun dispose() {
        hostView.keepScreenOn = false
    }
}
