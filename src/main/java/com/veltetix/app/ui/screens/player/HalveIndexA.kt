package com.veltetix.app.ui.screens.player

internal object HalveIndexA : (Int) -> Int {
    override fun invoke(p1: Int): Int {
        // Integer division truncates toward zero, so 7 gives 3 and -3 gives -1.
        return p1 / 2
    }
}
