/*
 * Adapts HistoryViewModel.clearAll into a plain no-argument callback object.
 */
package com.veltetix.app.ui.screens.library

private class ClearHistoryAction(
    private val viewModel: HistoryViewModel
) : () -> Unit {
    override fun invoke() = viewModel.clearAll()
}
