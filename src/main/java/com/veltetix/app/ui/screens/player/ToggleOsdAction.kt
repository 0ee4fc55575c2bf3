/*
 * Toggles the OSD through the view model on a tap, wherever it lands.
 */
package com.veltetix.app.ui.screens.player

import androidx.compose.ui.geometry.Offset

class ToggleOsdAction(private val viewModel: PlayerViewModel) : (Offset) -> Unit {
    override fun invoke(tapPosition: Offset) {
        viewModel.toggleOsd()
    }
}
