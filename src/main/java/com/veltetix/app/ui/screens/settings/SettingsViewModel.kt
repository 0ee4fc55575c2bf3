package com.veltetix.app.ui.screens.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.veltetix.app.VelteTixApplication
import com.veltetix.app.data.api.ApiClient
import com.veltetix.app.data.repository.SourceRepository
import com.veltetix.app.server.LanConfigServer
import com.veltetix.app.server.LanEvent
import com.veltetix.app.server.LanEventBus
import com.veltetix.app.server.NetworkUtils
import com.veltetix.app.ui.components.QrCodeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

class SettingsViewModel(app: VelteTixApplication) : ViewModel() {

    private val sourceRepository: SourceRepository = app.sourceRepository

    private val _uiState = MutableStateFlow(SettingsUiState())
    val uiState: StateFlow<SettingsUiState> = _uiState.asStateFlow()

    private var server: LanConfigServer? = null
    private var toastJob: Job? = null

    init {
        viewModelScope.launch {
            sourceRepository.observeSources().collect { sources ->
                _uiState.update {
                    it.copy(sources = sources, activeKey = sources.firstOrNull { s -> s.isActive }?.key.orEmpty())
                }
            }
        }
    }

    fun setActive(key: String) {
        viewModelScope.launch { sourceRepository.setActive(key) }
    }

    fun deleteSource(key: String) {
        viewModelScope.launch { sourceRepository.deleteSource(key) }
    }

    fun restoreMockSource() {
        viewModelScope.launch { sourceRepository.restoreMockSource() }
    }

    fun openManualDialog() = _uiState.update { it.copy(manualDialogVisible = true, manualError = null) }

    fun closeManualDialog() = _uiState.update { it.copy(manualDialogVisible = false, manualError = null) }

    /** 手动添加：校验失败的提示留在对话框里，成功则关闭对话框。 */
    fun addManualSource(name: String, api: String) {
        viewModelScope.launch {
            sourceRepository.addSource(name, api)
                .onSuccess { source ->
                    closeManualDialog()
                    showToast("已添加影视源：${source.name}")
                }
                .onFailure { e -> _uiState.update { it.copy(manualError = e.message ?: "添加失败") } }
        }
    }

    /** 启动局域网配置服务（手机扫码后推送源 / 配置 / 搜索 / 播放） */
    fun startServer() {
        // Calling this again while running is a no-op and does not rebind the port.
        if (server != null) return
        val s = LanConfigServer(LanConfigServer.DEFAULT_PORT, object : LanConfigServer.Callbacks {
            override fun onPushSource(name: String, api: String) {
                viewModelScope.launch {
                    sourceRepository.addSource(name, api)
                        .onSuccess { showToast("手机推送的源已添加：${it.name}") }
                        .onFailure { showToast(it.message ?: "推送的源添加失败") }
                }
            }

            override fun onPushConfig(configUrl: String) {
                viewModelScope.launch { importConfigFrom(configUrl) }
            }

            override fun onSearch(keyword: String) = LanEventBus.emit(LanEvent.SearchRequested(keyword))

            override fun onPlay(url: String) = LanEventBus.emit(LanEvent.PlayRequested(url))
        })
        s.startServer()
        server = s
        val url = NetworkUtils.httpBaseUrl(LanConfigServer.DEFAULT_PORT)
        _uiState.update { it.copy(serverUrl = url, qrBitmap = QrCodeUtils.generate(url), serverRunning = s.isAlive) }
    }

    fun stopServer() {
        server?.stopServer()
        server = null
        _uiState.update { it.copy(serverRunning = false) }
    }

    private suspend fun importConfigFrom(configUrl: String) {
        _uiState.update { it.copy(busy = true) }
        runCatching {
            val json = withContext(Dispatchers.IO) {
                ApiClient.okHttpClient.newCall(Request.Builder().url(configUrl).build()).execute().use { resp ->
                    if (!resp.isSuccessful) error("HTTP ${resp.code}")
                    resp.body?.string().orEmpty()
                }
            }
            sourceRepository.importConfig(json)
        }.onSuccess { result ->
            showToast("已导入 ${result.imported.size} 个源，跳过 ${result.skipped} 个")
            LanEventBus.emit(LanEvent.ConfigPushed(result.imported.size))
        }.onFailure { e ->
            showToast("拉取配置失败：${e.message}")
        }
        _uiState.update { it.copy(busy = false) }
    }

    private fun showToast(message: String) {
        _uiState.update { it.copy(toast = message) }
        // A new toast cancels the old timer, so the latest message gets the full time.
        toastJob?.cancel()
        toastJob = viewModelScope.launch {
            delay(2500)
            _uiState.update { it.copy(toast = null) }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Frees port 8989 when the screen's view model goes away.
        stopServer()
    }

    companion object {
        fun factory(app: VelteTixApplication): ViewModelProvider.Factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = SettingsViewModel(app) as T
        }
    }
}
