package com.veltetix.app.ui.screens.player

internal object HalveIndexB : (Int) -> Int {
    override fun invoke(p1: Int): Int {
        // Same as HalveIndexA: 5 gives 2 and 1 gives 0.
        return p1 / 2
    }
}
