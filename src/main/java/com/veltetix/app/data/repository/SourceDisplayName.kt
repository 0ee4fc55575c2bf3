package com.veltetix.app.data.repository

import java.net.URI

/**
 * Falls back when the URI cannot be parsed or has no host, e.g. "example.com/api".
 */
object SourceDisplayName {
    fun of(api: String): String {
        val host = runCatching { URI(api).host }.getOrNull()
        return host?.removePrefix("www.") ?: "未命名源"
    }
}
