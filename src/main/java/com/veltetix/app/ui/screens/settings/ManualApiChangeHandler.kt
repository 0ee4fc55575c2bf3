/*
 * Passes each new text string into the shared api state, replacing its previous value.
 */
package com.veltetix.app.ui.screens.settings

import androidx.compose.runtime.MutableState

class ManualApiChangeHandler(
    private val api: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        api.value = text
    }
}
