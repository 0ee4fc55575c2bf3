/*
 * A no-argument action that calls the view model's openManualDialog.
 */
package com.veltetix.app.ui.screens.settings

class OpenManualDialogAction(
    private val viewModel: SettingsViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.openManualDialog()
}
