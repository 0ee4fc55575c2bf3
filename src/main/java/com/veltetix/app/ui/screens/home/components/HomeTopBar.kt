/*
 * Builds a horizontally scrollable TV home header with a logo badge and app name, a focus group of
 * five action buttons that each forward to their callback, a source button and a clock. The clock
 * string comes from rememberClockText. It keeps the string in Compose state and refreshes it every
 * second from a coroutine tied to the composable, using formatNow to render the current local
 * time.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.R
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

// 顶部快速操作栏 + 当前影视源标签 + 时钟（横向可滚动）
@Composable
fun HomeTopBar(
    activeSourceName: String,
    onSearch: () -> Unit,
    onHistory: () -> Unit,
    onFavorites: () -> Unit,
    onSettings: () -> Unit,
    onMarvel: () -> Unit,
    onSourceClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The remembered scroll state keeps the row's offset across recompositions, so the row can be
    // scrolled to reach buttons that do not fit the screen width.
    val scrollState = rememberScrollState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .background(
                        color = TvAccentCyan.copy(alpha = 0.16f),
                        shape = RoundedCornerShape(9.dp),
                    ),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "M",
                    color = TvAccentCyan,
                    fontWeight = FontWeight.Black,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.width(10.dp))
            Text(
                text = stringResource(R.string.app_name),
                color = TvTextPrimary,
                style = MaterialTheme.typography.titleMedium,
            )
        }

        Spacer(Modifier.width(26.dp))

        // focusGroup marks these buttons as one group for D-pad focus search, so focus moves among
        // them as a unit.
        Row(
            modifier = Modifier.focusGroup(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TvFocusableButton(text = "搜索", onClick = onSearch, horizontalPadding = 16.dp)
            TvFocusableButton(text = "历史", onClick = onHistory, horizontalPadding = 16.dp)
            TvFocusableButton(text = "收藏", onClick = onFavorites, horizontalPadding = 16.dp)
            // Only the Marvel button is passed highlighted = true.
            TvFocusableButton(text = "漫威", onClick = onMarvel, highlighted = true, horizontalPadding = 16.dp)
            TvFocusableButton(text = "设置", onClick = onSettings, horizontalPadding = 16.dp)
        }

        Spacer(Modifier.weight(1f))

        // ifBlank also catches whitespace-only names, so "  " shows the placeholder label instead
        // of an empty button.
        val sourceLabel = activeSourceName.ifBlank { "未选择影视源" }
        TvFocusableButton(
            text = sourceLabel,
            onClick = onSourceClick,
            horizontalPadding = 16.dp,
            maxWidth = 240.dp,
        )
        Spacer(Modifier.width(18.dp))
        val clock = rememberClockText()
        Text(
            text = clock,
            color = TvTextSecondary,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(end = 4.dp),
        )
    }
}

@Composable
private fun rememberClockText(): String {
    // The state is initialised with the current time, so the first frame shows a clock instead of
    // waiting one second for the loop.
    val state = remember { mutableStateOf(formatNow()) }
    // LaunchedEffect(Unit) starts once when this enters composition and is cancelled when it
    // leaves, which ends the otherwise endless loop at delay.
    LaunchedEffect(Unit) {
        while (true) {
            // Polling every second shows a minute change within about a second. Writing an equal
            // string back does not trigger recomposition under the default structural equality
            // policy.
            delay(1_000L)
            state.value = formatNow()
        }
    }
    // Reading value here subscribes the calling composable to each update.
    return state.value
}

private fun formatNow(): String {
    val c = Calendar.getInstance()
    // The format gives a zero-padded 24-hour time, so 9:05 PM becomes "21:05" and 9:05 AM becomes
    // "09:05". Calendar.getInstance uses the default time zone.
    return String.format(
        Locale.getDefault(),
        "%02d:%02d",
        c.get(Calendar.HOUR_OF_DAY),
        c.get(Calendar.MINUTE),
    )
}
