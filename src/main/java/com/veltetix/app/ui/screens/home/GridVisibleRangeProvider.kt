/*
 * Reports the grid's scroll position as a pair of the last visible item index and the total item
 * count. Both are read fresh on every call.
 */
package com.veltetix.app.ui.screens.home

import androidx.tv.foundation.lazy.grid.TvLazyGridState

private class GridVisibleRangeProvider(private val gridState: TvLazyGridState) : () -> Pair<Int, Int> {
    override fun invoke(): Pair<Int, Int> {
        val layoutInfo = gridState.layoutInfo
        // With no visible items, for example before the first layout, this falls back to 0.
        val lastVisible = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
        return lastVisible to layoutInfo.totalItemsCount
    }
}
