package com.veltetix.app.ui.screens.player

// Builds the lazy-list key for a chip from the row title, its index and its text
class OsdChipLabel(
    private val title: String,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // The title prefix keeps keys distinct across rows. p1 must be a valid index into items.
        return "$title-$p1-${items[p1]}"
    }
}
