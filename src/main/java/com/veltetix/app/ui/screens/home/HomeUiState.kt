package com.veltetix.app.ui.screens.home

import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.data.model.MediaItem

/** 首页状态。 */
data class HomeUiState(
    val categories: List<CategoryChip> = DEFAULT_CATEGORIES,
    val selectedTypeId: Int = 0,
    val items: List<MediaItem> = emptyList(),
    val sources: List<ApiSourceEntity> = emptyList(),
    val activeSourceKey: String = "",
    val activeSourceName: String = "",
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true,
    val page: Int = 1,
    val errorMessage: String? = null,
) {
    /** 首屏失败（尚无任何条目）。 */
    val isInitialError: Boolean get() = errorMessage != null && items.isEmpty()
}
