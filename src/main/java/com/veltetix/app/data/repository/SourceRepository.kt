package com.veltetix.app.data.repository

import com.veltetix.app.data.local.entity.ApiSourceEntity
import com.veltetix.app.data.model.VideoSource

fun ApiSourceEntity.toVideoSource() = VideoSource(
    key = key,
    name = name,
    api = api,
    type = type,
    isActive = isActive,
    userAgent = userAgent
)

/**
 * VideoSource carries no sortOrder, so a round trip resets it to 0 unless passed explicitly.
 */
fun VideoSource.toEntity(isActive: Boolean = false, sortOrder: Int = 0) = ApiSourceEntity(
    key = key,
    name = name,
    api = api,
    type = type,
    userAgent = userAgent,
    isActive = isActive,
    sortOrder = sortOrder
)
