/*
 * Holds the detail item being viewed and its source key as process-wide shared state; put writes
 * both and clear resets both.
 */
package com.veltetix.app.data

import com.veltetix.app.data.model.MediaItem

/**
 * 简单的全局缓存：保存当前详情 MediaItem 及其源 key。
 */
object MediaCache {
    @Volatile var currentDetail: MediaItem? = null
    @Volatile var currentSourceKey: String = ""

    fun put(item: MediaItem, sourceKey: String) {
        currentDetail = item
        currentSourceKey = sourceKey
    }

    fun clear() {
        currentDetail = null
        currentSourceKey = ""
    }
}
