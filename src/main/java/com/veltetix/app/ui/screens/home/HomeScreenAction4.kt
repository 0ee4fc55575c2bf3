/*
 * A no-op callback that performs no action when called.
 */
package com.veltetix.app.ui.screens.home

private object HomeScreenAction4 : () -> Unit { override fun invoke() {} }
