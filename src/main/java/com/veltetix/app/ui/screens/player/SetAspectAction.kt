package com.veltetix.app.ui.screens.player

class SetAspectAction(private val viewModel: PlayerViewModel) : (PlayerAspect) -> Unit {
    override fun invoke(p1: PlayerAspect) {
        // Passes the chosen aspect straight to the view model.
        viewModel.setAspect(p1)
    }
}
