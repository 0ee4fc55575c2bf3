/*
 * Adapts a no-argument callback into a HomeViewModel.loadMore call.
 */
package com.veltetix.app.ui.screens.home

private class LoadMoreAction(private val viewModel: HomeViewModel) : () -> Unit { override fun invoke() = viewModel.loadMore() }
