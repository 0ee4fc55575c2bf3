package com.veltetix.app.ui.screens.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.ui.components.TvFocusableButton
import com.veltetix.app.ui.components.TvScreenContainer
import com.veltetix.app.ui.theme.TvAccent
import com.veltetix.app.ui.theme.TvAccentCyan
import com.veltetix.app.ui.theme.TvBorderIdle
import com.veltetix.app.ui.theme.TvSurface
import com.veltetix.app.ui.theme.TvSurfaceElevated
import com.veltetix.app.ui.theme.TvTextPrimary
import com.veltetix.app.ui.theme.TvTextSecondary

@Composable
fun SettingsScreen(onBack: () -> Unit) {
    val app = LocalContext.current.applicationContext as VelteTixApplication
    val vm: SettingsViewModel = viewModel(factory = SettingsViewModel.factory(app))
    val state = vm.uiState.collectAsStateWithLifecycle()
    val ui = state.value

    // 进入设置页即开启局域网配置服务，离开时关闭。
    DisposableEffect(vm) {
        vm.startServer()
        StopServerOnDispose(vm)
    }

    TvScreenContainer {
        Row(modifier = Modifier.fillMaxSize()) {
            Column(modifier = Modifier.weight(1f).fillMaxHeight()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("影视源管理", color = TvTextPrimary, style = MaterialTheme.typography.headlineLarge)
                    Spacer(Modifier.width(16.dp))
                    Text("共 ${ui.sources.size} 个源", color = TvTextSecondary, style = MaterialTheme.typography.bodyMedium)
                    Spacer(Modifier.weight(1f))
                    TvFocusableButton(text = "手动添加", onClick = remember(vm) { OpenManualDialogAction(vm) })
                    Spacer(Modifier.width(12.dp))
                    TvFocusableButton(text = "恢复示例源", onClick = remember(vm) { RestoreMockSourceAction(vm) })
                    Spacer(Modifier.width(12.dp))
                    TvFocusableButton(text = "返回", onClick = onBack)
                }
                Spacer(Modifier.height(14.dp))
                LazyColumn(
                    contentPadding = PaddingValues(bottom = 24.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    content = remember(state, vm) { SourceListContent(state, vm) },
                )
            }
            Spacer(Modifier.width(28.dp))
            Column(
                modifier = Modifier.width(300.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("手机扫码配源", color = TvTextPrimary, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier.size(260.dp).clip(RoundedCornerShape(14.dp)).background(Color.White).padding(12.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    ui.qrBitmap?.let {
                        Image(bitmap = it.asImageBitmap(), contentDescription = "局域网配源二维码", modifier = Modifier.fillMaxSize())
                    }
                }
                Spacer(Modifier.height(10.dp))
                Text(
                    text = if (ui.serverRunning) ui.serverUrl else "局域网服务未启动",
                    color = TvAccentCyan,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    "手机与电视连同一 WiFi，浏览器打开上面的地址",
                    color = TvTextSecondary,
                    style = MaterialTheme.typography.bodySmall,
                )
                if (ui.busy) {
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 3.dp, color = TvAccentCyan)
                        Spacer(Modifier.width(10.dp))
                        Text("正在导入配置…", color = TvTextSecondary, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        ui.toast?.let { toast ->
            Box(modifier = Modifier.fillMaxSize().padding(bottom = 12.dp), contentAlignment = Alignment.BottomCenter) {
                Text(
                    text = toast,
                    color = TvTextPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier.clip(RoundedCornerShape(50)).background(TvSurfaceElevated)
                        .padding(horizontal = 24.dp, vertical = 10.dp),
                )
            }
        }
    }

    if (ui.manualDialogVisible) {
        ManualSourceDialog(vm, ui.manualError)
    }
}

@Composable
private fun ManualSourceDialog(vm: SettingsViewModel, error: String?) {
    val name = remember { mutableStateOf("") }
    val api = remember { mutableStateOf("") }
    val focusHandler = ManualFocusHandler(LocalSoftwareKeyboardController.current)
    Dialog(onDismissRequest = vm::closeManualDialog) {
        Column(
            modifier = Modifier.width(560.dp).clip(RoundedCornerShape(16.dp)).background(TvSurface).padding(24.dp),
        ) {
            Text("手动添加影视源", color = TvTextPrimary, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(16.dp))
            ManualField(name.value, remember(name) { ManualNameChangeHandler(name) }, "源名称（可不填）", focusHandler)
            Spacer(Modifier.height(10.dp))
            ManualField(api.value, remember(api) { ManualApiChangeHandler(api) }, "https://.../api.php/provide/vod/", focusHandler)
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = TvAccent, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(Modifier.height(16.dp))
            Row {
                TvFocusableButton(text = "确定", onClick = remember(name, api) { ManualConfirmAction(vm::addManualSource, name, api) })
                Spacer(Modifier.width(12.dp))
                TvFocusableButton(text = "取消", onClick = vm::closeManualDialog)
            }
        }
    }
}

@Composable
private fun ManualField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    onFocus: ManualFocusHandler,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        singleLine = true,
        textStyle = TextStyle(color = TvTextPrimary, fontSize = 18.sp),
        cursorBrush = SolidColor(TvAccentCyan),
        modifier = Modifier.fillMaxWidth().onFocusChanged(onFocus),
        decorationBox = { inner ->
            Box(
                modifier = Modifier.fillMaxWidth().border(1.dp, TvBorderIdle, RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                if (value.isEmpty()) Text(placeholder, color = TvTextSecondary, style = MaterialTheme.typography.bodyLarge)
                inner()
            }
        },
    )
}

/** 源管理列表的一行：名称、接口地址、当前标记，设为当前 / 删除（示例源不可删）。 */
@Composable
fun SourceManageRow(
    source: ApiSourceEntity,
    isActive: Boolean,
    onActivate: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(TvSurface)
            .border(1.dp, if (isActive) TvAccentCyan else TvBorderIdle, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(source.name, color = TvTextPrimary, style = MaterialTheme.typography.titleMedium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (isActive) {
                    Spacer(Modifier.width(10.dp))
                    Text("● 当前", color = TvAccentCyan, style = MaterialTheme.typography.labelLarge)
                }
            }
            Text(source.api, color = TvTextSecondary, style = MaterialTheme.typography.bodySmall,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (!isActive) {
            TvFocusableButton(text = "设为当前", onClick = onActivate, height = 36.dp, horizontalPadding = 14.dp)
        }
        if (!source.isMock) {
            Spacer(Modifier.width(10.dp))
            TvFocusableButton(text = "删除", onClick = onDelete, height = 36.dp, horizontalPadding = 14.dp)
        }
    }
}
