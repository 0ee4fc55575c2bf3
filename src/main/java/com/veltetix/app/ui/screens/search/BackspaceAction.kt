/*
 * Adapts SearchViewModel.backspace into a no-argument function value for callbacks.
 */
package com.veltetix.app.ui.screens.search

internal class BackspaceAction(private val viewModel: SearchViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.backspace()
    }
}
