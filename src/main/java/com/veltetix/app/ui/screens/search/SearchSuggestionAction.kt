/*
 * Binds one title so that invoking it searches that suggestion through the view model.
 */
package com.veltetix.app.ui.screens.search

internal class SearchSuggestionAction(
    private val viewModel: SearchViewModel,
    private val title: String
) : () -> Unit {
    override fun invoke() {
        viewModel.searchSuggestion(title)
    }
}
