/*
 * Adds one lazy-list row per source from the settings state. Each row shows whether it is the
 * active source and calls the view model to make it active or delete it.
 */
package com.veltetix.app.ui.screens.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State

/**
 * 源管理列表的懒加载内容：每行以源的 key 为列表键，可设为当前源或删除。
 */
class SourceListContent(
    private val state: State<SettingsUiState>,
    private val viewModel: SettingsViewModel,
) : (LazyListScope) -> Unit {

    override fun invoke(scope: LazyListScope) {
        val sources = state.value.sources

        // Lazy lists need keys to be unique, so each source key may appear only once.
        scope.items(
            count = sources.size,
            key = { sources[it].key },
            contentType = { null },
        ) { index ->
            val source = sources[index]
            // A row is active when its key equals activeKey.
            SourceManageRow(
                source,
                source.key == state.value.activeKey,
                { viewModel.setActive(source.key) },
                { viewModel.deleteSource(source.key) },
            )
        }
    }
}
