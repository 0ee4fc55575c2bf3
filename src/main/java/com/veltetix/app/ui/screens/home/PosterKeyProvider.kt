/*
 * Keys grid items as id#index, keeping duplicate ids distinct.
 */
package com.veltetix.app.ui.screens.home

class PosterKeyProvider(private val state: HomeUiState) : (Int) -> Any {
    override fun invoke(index: Int): Any = state.items[index].let { item -> "${item.id}#$index" }
}
