/*
 * Shows the notice for an empty category, with two buttons that pass control back to the caller
 * through onRefresh and onSourceClick. It holds no state and requests no focus itself. The buttons
 * sit in a focus group, so focus search treats them as one unit.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.theme.TvTextSecondary

// 当前分类没有内容：提示 + 「刷新」「切换影视源」
@Composable
fun HomeEmptyView(
    onRefresh: () -> Unit,
    onSourceClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // spacedBy with CenterVertically keeps 12 dp gaps and centres the whole block within the full
    // height.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "这里暂时没有内容，刷新或换个影视源试试",
            color = TvTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(
            modifier = Modifier.focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TvFocusableButton(text = "刷新", onClick = onRefresh)
            TvFocusableButton(text = "切换影视源", onClick = onSourceClick)
        }
    }
}
