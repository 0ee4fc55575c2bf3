/*
 * Collects (lastVisible, total) pairs from a flow and asks the view model for more items.
 */
package com.veltetix.app.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreCollector(private val viewModel: HomeViewModel) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (lastVisible, total) = value
        // Fires within six of the end: with 40 items, lastVisible 34 triggers it. An empty grid
        // never does.
        if (total > 0 && lastVisible >= total - 6) {
            viewModel.loadMore()
        }
    }
}
