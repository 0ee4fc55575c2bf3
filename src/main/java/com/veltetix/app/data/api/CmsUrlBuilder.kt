/*
 * Turns a CMS api address into list, search or detail request URLs by appending query pairs with
 * the right separator, for use as the dynamic @Url of CmsApi.
 */
package com.veltetix.app.data.api

import java.net.URLEncoder

/**
 * 构造拼接到 source.api 的查询串。两种情形用不同分隔符：
 *  - base 已含 `?`（如 `https://host/?key=x&token=y`）→ 追加用 `&`
 *  - base 不含 `?`（如 `https://host`）→ 第一个参数用 `?`
 */
object CmsUrlBuilder {

    private const val UTF8 = "UTF-8"

    /** 列表/分类请求（不带关键字）。 */
    fun listUrl(api: String, typeId: Int = 0, page: Int = 1): String {
        val params = listOf(
            "ac" to "list",
            "t"  to typeId.toString(),
            "pg" to page.toString()
        )
        return build(api, params)
    }

    /** 详情请求：按 ids 批量取详情，或按 keyword 搜索。 */
    fun detailUrl(
        api: String,
        typeId: Int = 0,
        page: Int = 1,
        ids: String? = null,
        keyword: String? = null
    ): String {
        // A non-blank keyword overrides both typeId and ids; the search URL carries only ac, pg
        // and the URL-encoded keyword.
        if (!keyword.isNullOrBlank()) {
            // 关键字搜索走 videolist + wd
            return build(
                api,
                listOf(
                    "ac" to "videolist",
                    "pg" to page.toString(),
                    "wd" to keyword.trim().let { encode(it) }
                )
            )
        }
        val params = mutableListOf(
            "ac" to "videolist",
            "t"  to typeId.toString(),
            "pg" to page.toString()
        )
        if (!ids.isNullOrBlank()) params.add("ids" to ids.trim())
        return build(api, params)
    }

    fun build(api: String, params: List<Pair<String, String>>): String {
        val base = api.trim()
        require(base.isNotEmpty()) { "api url is empty" }
        val sep = when {
            base.contains('?') -> if (base.endsWith('?') || base.endsWith('&')) "" else "&"
            else -> "?"
        }
        val sb = StringBuilder(base)
        var cur = sep
        for ((k, v) in params) {
            // Blank values are dropped without using up the pending separator, so the first
            // non-blank pair still gets sep.
            if (v.isBlank()) continue
            sb.append(cur).append(k).append('=').append(v)
            cur = "&"
        }
        return sb.toString()
    }

    internal fun encode(raw: String): String =
        URLEncoder.encode(raw, UTF8)
}
