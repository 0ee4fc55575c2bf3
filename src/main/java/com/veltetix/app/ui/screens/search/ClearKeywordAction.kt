/*
 * Adapts SearchViewModel.clearKeyword into a no-argument function value for callbacks.
 */
package com.veltetix.app.ui.screens.search

internal class ClearKeywordAction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.clearKeyword()
    }
}
