/*
 * A no-argument action that calls the view model's restoreMockSource.
 */
package com.veltetix.app.ui.screens.settings

class RestoreMockSourceAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.restoreMockSource()
}
