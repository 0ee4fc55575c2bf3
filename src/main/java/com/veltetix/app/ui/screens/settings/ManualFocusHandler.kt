/*
 * A focus callback that shows the software keyboard when the field gains focus.
 */
package com.veltetix.app.ui.screens.settings

import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.platform.SoftwareKeyboardController

class ManualFocusHandler(
    private val keyboard: SoftwareKeyboardController?,
) : (FocusState) -> Unit {
    /**
     * Losing focus does nothing, and a null keyboard controller is skipped.
     */
    override fun invoke(focusState: FocusState) { if (focusState.isFocused) keyboard?.show() }
}
