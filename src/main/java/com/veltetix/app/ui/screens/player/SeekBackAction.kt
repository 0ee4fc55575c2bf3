/*
 * Steps backward by previewing a -15000 seek offset, then committing it.
 */
package com.veltetix.app.ui.screens.player

class SeekBackAction(private val viewModel: PlayerViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.previewSeek(-15000L)
        viewModel.commitSeek()
    }
}
