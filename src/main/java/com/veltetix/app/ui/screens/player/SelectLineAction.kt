package com.veltetix.app.ui.screens.player

class SelectLineAction(private val viewModel: PlayerViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // p1 is passed through unchanged, with no range check here.
        viewModel.selectLine(p1)
    }
}
