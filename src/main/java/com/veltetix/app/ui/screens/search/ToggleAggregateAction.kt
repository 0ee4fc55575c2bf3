/*
 * Flips the aggregate flag read from the current UI state, then reruns the search.
 */
package com.veltetix.app.ui.screens.search

import androidx.compose.runtime.State

internal class ToggleAggregateAction(
    private val viewModel: SearchViewModel,
    private val state: State<SearchUiState>
) : () -> Unit {
    override fun invoke() {
        viewModel.setAggregate(!state.value.aggregate); viewModel.search()
    }
}
