/*
 * Configuration for one video source: endpoint, extra data, type code, enabled flag and user
 * agent.
 */
package com.veltetix.app.data.model

data class VideoSource(
    val key: String,
    val name: String,
    val api: String,
    val ext: String = "",
    val type: Int = TYPE_CMS,      // 0=CMS, 1=Special, 2=M3U8
    val enabled: Boolean = true,
    val userAgent: String = "",
    val isActive: Boolean = false,
) {
    /**
     * Allowed values for type; the constructor defaults to TYPE_CMS.
     */
    companion object {
        const val TYPE_CMS = 0
        const val TYPE_SPECIAL = 1
        const val TYPE_M3U8 = 2
    }
}
