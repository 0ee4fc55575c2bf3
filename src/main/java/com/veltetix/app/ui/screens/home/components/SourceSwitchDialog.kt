/*
 * Lists every source in a dialog as a full-width button and reports the chosen key through
 * onSelect. The dialog neither closes itself nor changes the active source; the caller does both
 * from the callbacks. The current source is found by comparing each key with activeSourceKey.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvSurfaceElevated
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary

// 切换影视源：列出全部源，当前源高亮并标注；选中后把它的 key 交给 onSelect
@Composable
fun SourceSwitchDialog(
    sources: List<ApiSourceEntity>,
    activeSourceKey: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    // Pressing back or tapping outside the dialog calls onDismiss; nothing else closes it.
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(420.dp)
                .background(TvSurfaceElevated, RoundedCornerShape(TvDimens.CardCorner))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = "切换影视源",
                color = TvTextPrimary,
                style = MaterialTheme.typography.titleLarge,
            )
            // With an empty list the hint is shown, and the LazyColumn below composes with no
            // items.
            if (sources.isEmpty()) {
                Text(
                    text = "还没有影视源，请先在设置中添加",
                    color = TvTextSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // The list is capped at 360 dp high and scrolls beyond that.
            LazyColumn(
                modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Lazy-list keys may not repeat, so each source key must be unique within sources.
                items(sources, key = { it.key }) { source ->
                    val active = source.key == activeSourceKey
                    // Choosing the row that is already current still calls onSelect with its key.
                    TvFocusableButton(
                        text = if (active) "${source.name}（当前）" else source.name,
                        onClick = { onSelect(source.key) },
                        modifier = Modifier.fillMaxWidth(),
                        selected = active,
                    )
                }
            }
        }
    }
}
