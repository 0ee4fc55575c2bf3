/*
 * Forwards a focused poster's index and the list size to HomeViewModel.onPosterFocused.
 */
package com.veltetix.app.ui.screens.home

private class PosterFocusedAction(private val viewModel: HomeViewModel) : (Int, Int) -> Unit { 
    override fun invoke(index: Int, itemsCount: Int) { 
        viewModel.onPosterFocused(index, itemsCount) 
    } 
}
