/*
 * Player aspect modes with display labels; only the two fixed ratios give a width-to-height
 * aspectRatio, while FIT and FILL give null.
 */
package com.veltetix.app.ui.screens.player

enum class PlayerAspect(val label: String) {
    FIT("适应屏幕"),
    FILL("铺满全屏"),
    RATIO_16_9("16:9"),
    RATIO_4_3("4:3");

    val aspectRatio: Float?
        get() = when (this) {
            RATIO_16_9 -> 16f / 9f
            RATIO_4_3 -> 4f / 3f
            else -> null
        }
}
