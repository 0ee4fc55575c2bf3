/*
 * When the effect is disposed, tells the view model to release its player.
 */
package com.veltetix.app.ui.screens.player

import androidx.compose.runtime.DisposableEffectResult

class ReleasePlayerOnDispose(private val viewModel: PlayerViewModel) : DisposableEffectResult {
    override fun dispose() {
        viewModel.releasePlayer()
    }
}
