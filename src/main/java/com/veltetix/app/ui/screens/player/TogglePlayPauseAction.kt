package com.veltetix.app.ui.screens.player

private class TogglePlayPauseAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() {
        // Holds no state and forwards each call to the view model.
        viewModel.togglePlayPause()
    }
}
