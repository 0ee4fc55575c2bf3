package com.veltetix.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvDimens
import com.veltetix.app.ui.theme.TvSurfaceElevated
import com.veltetix.app.ui.theme.TvSurfaceVariant
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary

/**
 * OTA 更新提示：版本号、更新说明；progress 非 null 时显示下载进度（0–100）。
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    progress: Int?,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    val confirmFocus = remember { FocusRequester() }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .width(520.dp)
                .clip(RoundedCornerShape(TvDimens.CardCorner))
                .background(TvSurfaceElevated)
                .padding(horizontal = TvDimens.ScreenPaddingH, vertical = TvDimens.ScreenPaddingV),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                text = "发现新版本 ${info.versionName}",
                style = MaterialTheme.typography.titleLarge,
                color = TvTextPrimary,
            )
            if (info.notes.isNotBlank()) {
                Text(
                    text = info.notes,
                    style = MaterialTheme.typography.bodyMedium,
                    color = TvTextSecondary,
                )
            }
            if (progress != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    LinearProgressIndicator(
                        progress = { progress / 100f },
                        modifier = Modifier.weight(1f).height(6.dp),
                        color = TvAccentCyan,
                        trackColor = TvSurfaceVariant,
                    )
                    Text(
                        text = "$progress%",
                        modifier = Modifier.padding(start = 12.dp),
                        style = MaterialTheme.typography.labelLarge,
                        color = TvTextPrimary,
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.End),
            ) {
                // 下载中不再显示「立即更新」，避免重复下载
                if (progress == null) {
                    TvFocusableButton(
                        text = "立即更新",
                        onClick = onConfirm,
                        modifier = Modifier.focusRequester(confirmFocus),
                        highlighted = true,
                    )
                }
                TvFocusableButton(text = "稍后", onClick = onDismiss)
            }
        }
    }
    // 弹出时焦点落到「立即更新」；请求器尚未挂载时静默失败
    LaunchedEffect(Unit) { runCatching { confirmFocus.requestFocus() } }
}
