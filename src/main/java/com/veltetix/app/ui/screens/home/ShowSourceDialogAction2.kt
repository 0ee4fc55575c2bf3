/*
 * Sets showSourceDialog to true on each call. Nothing here sets it false.
 */
package com.veltetix.app.ui.screens.home

import androidx.compose.runtime.MutableState

private class ShowSourceDialogAction2(private val showSourceDialog: MutableState<Boolean>) : () -> Unit { override fun invoke() { showSourceDialog.value = true } }
