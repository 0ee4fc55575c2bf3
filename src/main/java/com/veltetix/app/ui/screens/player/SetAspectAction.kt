/*
 * Forwards a chosen aspect mode straight to the view model's setAspect.
 */
package com.veltetix.app.ui.screens.player

class SetAspectAction(private val viewModel: PlayerViewModel) : (PlayerAspect) -> Unit {
    override fun invoke(aspect: PlayerAspect) {
        viewModel.setAspect(aspect)
    }
}
