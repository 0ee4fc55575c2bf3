/*
 * Fills its space with a centred progress spinner and a loading line. It takes no state and no
 * callbacks, so the caller alone decides when it is shown or replaced.
 */
package com.veltetix.app.ui.screens.home.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvTextSecondary

// 首屏加载中：居中的进度圈 + 提示文字
@Composable
fun HomeLoadingView(modifier: Modifier = Modifier) {
    // The spinner and text keep a 14 dp gap and are centred vertically as one block, whatever the
    // height the caller gives.
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(36.dp),
            strokeWidth = 3.dp,
            color = TvAccentCyan,
        )
        Text(
            text = "正在加载…",
            color = TvTextSecondary,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
