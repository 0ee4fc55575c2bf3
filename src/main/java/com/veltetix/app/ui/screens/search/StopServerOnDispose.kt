/*
 * Returned by a DisposableEffect, it stops the view model's server on disposal.
 */
package com.veltetix.app.ui.screens.search

import androidx.compose.runtime.DisposableEffectResult

class StopServerOnDispose(private val viewModel: SearchViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.stopServer()
    }
}
