/*
 * Shows the first-load error with the caller's message and buttons to retry or switch source. It
 * takes a FocusRequester from the caller and attaches it to the retry button. The caller decides
 * when to request focus, and that request can only succeed once this view has been composed. It
 * keeps no state; both actions go back through the callbacks.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary

// 首屏加载失败：错误说明 + 「重试」「切换影视源」
@Composable
fun HomeErrorView(
    errorMessage: String,
    onRetry: () -> Unit,
    onSourceClick: () -> Unit,
    focusRequester: FocusRequester,
    modifier: Modifier = Modifier,
) {
    // The title, message and buttons are spaced 12 dp apart and centred as one block in the
    // available height.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "加载失败",
            color = TvTextPrimary,
            style = MaterialTheme.typography.titleLarge,
        )
        // The message is capped at 520 dp wide, so long error text wraps instead of spanning the
        // screen.
        Text(
            text = errorMessage,
            color = TvTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 520.dp),
        )
        // The retry button carries the caller's requester, so focus can land on it when the error
        // first shows.
        Row(
            modifier = Modifier.focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            TvFocusableButton(text = "重试", onClick = onRetry, modifier = Modifier.focusRequester(focusRequester))
            // This button has no requester, so initial focus never lands on it.
            TvFocusableButton(text = "切换影视源", onClick = onSourceClick)
        }
    }
}
