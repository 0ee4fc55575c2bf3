/*
 * Renders ResultsGridContent in a six-column TvLazyVerticalGrid with eleven results and checks
 * that the first and last results are both shown. Their ids and positions, run together, give the
 * same string, so both titles must exist.
 */
package com.veltetix.app.ui.screens.search

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.tv.foundation.lazy.grid.TvGridCells
import androidx.tv.foundation.lazy.grid.TvLazyVerticalGrid
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.ui.theme.VelteTixTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class ResultsGridContentTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun resultsWhoseIdAndPositionJoinAlikeAllShow() {
        // Item 0 (id "51") and item 10 (id "5") both join into "510" when id and position are run together.
        val results = List(11) { MediaItem(id = mapOf(0 to "51", 10 to "5")[it] ?: "$it", title = "片$it") }
        compose.setContent {
            VelteTixTheme {
                TvLazyVerticalGrid(columns = TvGridCells.Fixed(6)) {
                    // ResultsGridContent returns a grid-scope builder that is invoked on the
                    // grid's scope to add the items; the empty lambda is its click callback.
                    ResultsGridContent(mutableStateOf(SearchUiState(results = results))) {}(this)
                }
            }
        }
        compose.onNodeWithText("片0").assertExists()
        // Both titles must be found; if the joined strings collided, one of these checks would
        // fail.
        compose.onNodeWithText("片10").assertExists()
    }
}
