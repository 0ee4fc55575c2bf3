/*
 * Holds one element's focus flag as Compose state for the TV focus modifiers to share.
 */
package com.veltetix.app.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Compose-only focus wrapper.
 */
class TvFocusState {
    var isFocused: Boolean by mutableStateOf(false)
        internal set
}
