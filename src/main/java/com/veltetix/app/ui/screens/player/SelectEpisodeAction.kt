package com.veltetix.app.ui.screens.player

class SelectEpisodeAction(private val viewModel: PlayerViewModel) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        // p1 is passed through unchanged, with no range check here.
        viewModel.selectEpisode(p1)
    }
}
