package com.veltetix.app.data.parser

import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.model.VodDto

/**
 * 将 CMS 的 [VodDto] 映射成应用内部统一模型 [MediaItem]。
 *
 * 这里做两件事：
 * 1. 处理 ID 缺失的兜底（用 名称+年份 拼一个标识，避免完全丢条目）。
 * 2. 安全转换 CMS 字段，即使类型不匹配（比如 vod_id 是数字）也能容错。
 */
fun VodDto.toMediaItem(): MediaItem {
    // Missing or blank IDs fall back to name plus year after trimming, so name "Foo " and year
    // "2020" give "gen_Foo_2020". Items with the same name and year get the same ID.
    val safeId = vodId.asIdString() ?: "gen_${(vodName ?: "").trim()}_${(vodYear ?: "").trim()}"
    return MediaItem(
        id = safeId,
        title = vodName ?: "",
        poster = vodPic ?: "",
        year = vodYear ?: "",
        area = vodArea ?: "",
        category = typeName ?: "",
        remarks = vodRemarks ?: "",
        // vod_score 可能是数字也可能是字符串
        score = vodScore?.toString() ?: "",
        description = vodContent ?: "",
        typeId = typeId.asIntOrZero(),
        // 把 CMS 直接给的播放地址解析成播放源列表
        playSources = VodPlayUrlParser
            .parse(vodPlayFrom, vodPlayUrl),
    )
}

/**
 * Numbers go through toLong, so 123.9 becomes "123". The literal text "null" is treated as a
 * missing ID.
 */
fun Any?.asIdString(): String? = when (this) {
    null -> null
    is Number -> this.toLong().toString()
    else -> toString().trim().takeIf { it.isNotBlank() && it != "null" }
}

/**
 * Strings are parsed as Double and then truncated, so "3.7" gives 3. Null or unparseable values
 * give 0.
 */
fun Any?.asIntOrZero(): Int = when (this) {
    is Number -> this.toInt()
    else -> this?.toString()?.trim()?.toDoubleOrNull()?.toInt() ?: 0
}

/**
 * 用给定的 CMS 播放地址字段重新解析 [MediaItem] 的 play sources。
 */
fun MediaItem.withPlaySources(from: String?, url: String?): MediaItem = copy(
    playSources = VodPlayUrlParser.parse(from, url),
)
