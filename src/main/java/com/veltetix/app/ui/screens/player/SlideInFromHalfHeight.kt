/*
 * Maps a full height to half of it, rounding down: 1081 gives 540.
 */
package com.veltetix.app.ui.screens.player

internal object SlideInFromHalfHeight : (Int) -> Int {
    override fun invoke(fullHeight: Int): Int {
        return fullHeight / 2
    }
}
