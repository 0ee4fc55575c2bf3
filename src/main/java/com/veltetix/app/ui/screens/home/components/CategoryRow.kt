/*
 * Shows category chips in a horizontal row for TV, with one focusable button per chip; the chip
 * whose typeId equals selectedTypeId is marked selected, and a click passes that chip's typeId to
 * onSelect.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.foundation.lazy.list.TvLazyRow
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.screens.home.CategoryChip

@Composable
fun CategoryRow(
    categories: List<CategoryChip>,
    selectedTypeId: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    TvLazyRow(
        modifier = modifier
            .fillMaxWidth()
            .focusGroup(),
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Items are keyed by typeId, so typeIds must be unique within categories, because the lazy
        // row rejects duplicate keys.
        items(categories.size, key = { categories[it].typeId }) { index ->
            val chip = categories[index]
            // If no chip matches selectedTypeId, every button shows as unselected.
            TvFocusableButton(
                text = chip.name,
                onClick = { onSelect(chip.typeId) },
                selected = chip.typeId == selectedTypeId
            )
        }
    }
}
