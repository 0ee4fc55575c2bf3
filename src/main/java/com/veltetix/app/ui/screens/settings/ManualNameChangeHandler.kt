/*
 * Passes each new text string into the shared name state, replacing its previous value.
 */
package com.veltetix.app.ui.screens.settings

import androidx.compose.runtime.MutableState

class ManualNameChangeHandler(
    private val name: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        name.value = text
    }
}
