/*
 * Adapts SearchViewModel.searchMarvelTopic into a no-argument function value for callbacks.
 */
package com.veltetix.app.ui.screens.search

internal class SearchMarvelTopicAction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.searchMarvelTopic()
    }
}
