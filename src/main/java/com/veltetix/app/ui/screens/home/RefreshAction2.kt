/*
 * Turns a plain no-argument callback into a HomeViewModel.refresh call.
 */
package com.veltetix.app.ui.screens.home

private class RefreshAction2(private val viewModel: HomeViewModel) : () -> Unit { override fun invoke() = viewModel.refresh() }
