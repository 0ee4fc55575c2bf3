/*
 * Adapts SearchViewModel.search into a no-argument function value for callbacks.
 */
package com.veltetix.app.ui.screens.search

internal class SearchAction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.search()
    }
}
