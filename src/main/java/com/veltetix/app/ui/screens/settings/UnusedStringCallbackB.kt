/*
 * A private String callback whose invoke does nothing with its argument.
 */
package com.veltetix.app.ui.screens.settings

private object UnusedStringCallbackB : (String) -> Unit {
    override fun invoke(text: String) {}
}
