/*
 * Forwards a chosen speed unchanged to the view model's setSpeed.
 */
package com.veltetix.app.ui.screens.player

class SetSpeedAction(private val viewModel: PlayerViewModel) : (Float) -> Unit {
    override fun invoke(speed: Float) {
        viewModel.setSpeed(speed)
    }
}
