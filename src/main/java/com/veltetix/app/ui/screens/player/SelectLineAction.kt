package com.veltetix.app.ui.screens.player

class SelectLineAction(private val viewModel: PlayerViewModel) : (Int) -> Unit {
    override fun invoke(lineIndex: Int) {
        // The index is passed through unchanged, with no range check here.
        viewModel.selectLine(lineIndex)
    }
}
