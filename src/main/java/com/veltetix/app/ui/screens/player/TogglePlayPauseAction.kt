/*
 * Asks the view model to toggle between playing and paused.
 */
package com.veltetix.app.ui.screens.player

class TogglePlayPauseAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.togglePlayPause()
    }
}
