package com.veltetix.app.ui.screens.player

// Builds the lazy-list key for a chip from the row title, its index and its text
class OsdChipKey(
    private val title: String,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // The title prefix keeps keys distinct across rows. index must be a valid index into items.
        return "$title-$index-${items[index]}"
    }
}
