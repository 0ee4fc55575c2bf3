package com.veltetix.app.ui.screens.library

/** Empty callback used by the library header. */
private object LibraryHeaderNoOp : () -> Unit {
    /**
     * A single shared instance, so the callback stays the same object across recompositions.
     */
    override fun invoke() = Unit
}
