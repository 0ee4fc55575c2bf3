/*
 * A callback that sets the shared showSourceDialog state to true and never resets it.
 */
package com.veltetix.app.ui.screens.home

import androidx.compose.runtime.MutableState

private class ShowSourceDialogAction1(private val showSourceDialog: MutableState<Boolean>) : () -> Unit { override fun invoke() { showSourceDialog.value = true } }
