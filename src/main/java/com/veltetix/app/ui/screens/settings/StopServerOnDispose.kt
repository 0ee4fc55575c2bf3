/*
 * Stops the view model's server when the disposable effect that returns it is disposed.
 */
package com.veltetix.app.ui.screens.settings

import androidx.compose.runtime.DisposableEffectResult

class StopServerOnDispose(
    private val viewModel: SettingsViewModel,
) : DisposableEffectResult {
    override fun dispose() = viewModel.stopServer()
}
