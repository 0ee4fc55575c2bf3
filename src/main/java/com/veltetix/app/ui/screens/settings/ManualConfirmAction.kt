/*
 * A no-argument action that sends the current name and api values to onConfirm.
 */
package com.veltetix.app.ui.screens.settings

import androidx.compose.runtime.MutableState

class ManualConfirmAction(
    private val onConfirm: (String, String) -> Unit,
    private val name: MutableState<String>,
    private val api: MutableState<String>,
) : () -> Unit {
    /**
     * Both states are read at call time, so the latest edits are sent.
     */
    override fun invoke() =
        onConfirm(name.value, api.value)
}
