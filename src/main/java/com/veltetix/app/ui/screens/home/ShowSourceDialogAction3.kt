/*
 * A callback that sets the shared showSourceDialog state true, and only ever true.
 */
package com.veltetix.app.ui.screens.home

import androidx.compose.runtime.MutableState

private class ShowSourceDialogAction3(private val showSourceDialog: MutableState<Boolean>) : () -> Unit { override fun invoke() { showSourceDialog.value = true } }
