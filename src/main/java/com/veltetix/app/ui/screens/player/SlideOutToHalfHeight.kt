package com.veltetix.app.ui.screens.player

internal object SlideOutToHalfHeight : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        // Same as SlideInFromHalfHeight: 5 gives 2 and 1 gives 0.
        return fullHeight / 2
    }
}
