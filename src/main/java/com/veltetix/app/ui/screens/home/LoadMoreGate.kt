/*
 * Runs onLoadMore only while state.hasMore is true and state.isLoadingMore is false.
 */
package com.veltetix.app.ui.screens.home

private class LoadMoreGate(private val state: HomeUiState, private val onLoadMore: () -> Unit) : () -> Unit {
    override fun invoke() {
        if (state.hasMore && !state.isLoadingMore) {
            onLoadMore()
        }
    }
}
