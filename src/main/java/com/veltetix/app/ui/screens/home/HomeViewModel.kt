package com.veltetix.app.ui.screens.home

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

internal val DEFAULT_CATEGORIES = listOf(CategoryChip(0, "推荐"))

/**
 * Order matters: UnknownHost, SocketTimeout and SSL exceptions all subclass IOException, so they
 * must be checked before it.
 */
internal fun Throwable.toFriendlyMessage(): String = when (this) {
    is UnknownHostException -> "找不到影视源服务器，请检查网络连接或更换影视源"
    is SocketTimeoutException -> "影视源响应超时，请稍后重试或更换影视源"
    is SSLException -> "安全连接建立失败，请更换影视源"
    is IOException -> "网络异常：${message ?: "连接失败"}"
    else -> message?.takeIf { it.isNotBlank() } ?: "加载失败，请重试"
}
