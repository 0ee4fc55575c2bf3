package com.veltetix.app.ui.screens.player

class SelectEpisodeAction(private val viewModel: PlayerViewModel) : (Int) -> Unit {
    override fun invoke(episodeIndex: Int) {
        // The index is passed through unchanged, with no range check here.
        viewModel.selectEpisode(episodeIndex)
    }
}
