/*
 * Turns a JSON source list into VideoSource entries and counts every array entry it drops. parse
 * picks the entry array from one of three shapes, maps each object through toVideoSource, filters
 * it with isSupported and removes duplicate api addresses. toVideoSource takes api or else url,
 * key or else an MD5-based key, and name or else key or the URL host. Null, blank or unparseable
 * input gives an empty result rather than an error.
 */
package com.veltetix.app.data.parser

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.veltetix.app.data.model.VideoSource
import java.net.URI
import java.security.MessageDigest

/**
 * 影视源配置 JSON 解析器，用于解析 MacCMS 源列表 JSON。
 *
 * 支持两种外层结构：
 *   - 顶层数组：[{ name, api, key, ua }, ...]
 *   - 顶层对象：{ sites: [...] }
 *
 * 一条源缺少 api 时会被跳过；key 缺失时用 api 的 MD5 兜底，避免一份
 * 配置因为一处不规范就整体报错。
 */
object SourceConfigParser {

    data class ParseResult(
        val sources: List<VideoSource>,
        val skipped: Int,
    )

    /**
     * 解析源列表 / 单个对象。返回成功解析的源 + 跳过的条目数。
     */
    fun parse(json: String?): ParseResult {
        /**
         * Rejected input reports zero skipped, so skipped only counts entries found inside an
         * array.
         */
        if (json.isNullOrBlank()) return ParseResult(emptyList(), 0)
        val root = runCatching { JsonParser.parseString(json) }.getOrNull()
            ?: return ParseResult(emptyList(), 0)

        val entries: JsonArray = when {
            root.isJsonArray -> root.asJsonArray
            root.isJsonObject && root.asJsonObject.has("sites") &&
                root.asJsonObject["sites"].isJsonArray -> root.asJsonObject["sites"].asJsonArray
            // An object without an array-valued sites field is treated as a single source.
            root.isJsonObject -> JsonArray().apply { add(root.asJsonObject) }
            else -> return ParseResult(emptyList(), 0)
        }

        val out = mutableListOf<VideoSource>()
        var skipped = 0
        val seen = LinkedHashSet<String>() // 按 api URL 忽略大小写去重
        for (e in entries) {
            if (!e.isJsonObject) { skipped++; continue }
            // An exception while mapping one entry marks it as skipped instead of failing the
            // whole parse.
            val item = runCatching { e.asJsonObject.toVideoSource() }.getOrNull()
            if (item == null || !item.isSupported()) { skipped++; continue }
            val dedupKey = item.api.trimEnd('/').lowercase()
            if (seen.add(dedupKey)) out += item else skipped++
        }
        return ParseResult(out, skipped)
    }

    private fun JsonObject.toVideoSource(): VideoSource {
        val api = this["api"]?.str() ?: this["url"]?.str()
        // str turns a blank key into null, so blank keys also get the MD5 fallback.
        val key = this["key"]?.str() ?: api?.let { stableKey(it) }
        // name falls back to the key only when the JSON supplies one, never to the generated key.
        val name = this["name"]?.str()
            ?: this["key"]?.str()?.takeIf { it.isNotBlank() }
            ?: api?.hostLabel()
        return VideoSource(
            key = key ?: "",
            name = name ?: "",
            api = (api ?: "").trim(),
            type = detectType(api ?: ""),
            userAgent = this["ua"]?.str() ?: this["userAgent"]?.str().orEmpty(),
        )
    }

    /**
     * 根据 api 路径猜源的协议类型：
     *   - 含 .m3u8 的 URL → 2
     *   - 其它（/api.php、provide/vod 等）→ 0
     */
    fun detectType(api: String): Int {
        val url = api.lowercase()
        return when {
            // .m3u8 is checked first. Every other branch returns TYPE_CMS.
            url.contains(".m3u8") -> VideoSource.TYPE_M3U8
            url.contains("api.php") -> VideoSource.TYPE_CMS
            url.contains("provide/vod") -> VideoSource.TYPE_CMS
            else -> VideoSource.TYPE_CMS
        }
    }

    private fun VideoSource.isSupported(): Boolean {
        if (key.isBlank() || api.isBlank()) return false
        val a = api.lowercase()
        if (!a.startsWith("http://") && !a.startsWith("https://")) return false
        // 只接受 api.php / provide/vod / .m3u8 / .json 形式的地址
        return a.contains("api.php") || a.contains("provide/vod") ||
            a.contains(".m3u8") || a.endsWith(".json")
    }

    /**
     * Objects, arrays, JsonNull and blank strings all give null.
     */
    private fun JsonElement?.str(): String? {
        if (this == null || !this.isJsonPrimitive) return null
        return runCatching { asString }.getOrNull()?.takeIf { it.isNotBlank() }
    }

    private fun String.hostLabel(): String {
        val host = runCatching { URI(this).host }.getOrNull()
        return host?.removePrefix("www.") ?: "影视源"
    }

    fun stableKey(api: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(api.trim().toByteArray())
        // Masking with 0xff gives each byte two hex digits, and take(16) keeps the first 8 digest
        // bytes.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }.take(16)
    }
}
