/*
 * Measures line throughput by downloading a capped sample and dividing the bytes read by the
 * elapsed time. measure first resolves playlists through mediaUrl and then times the media with
 * download. Both go through open, which sets the per-request time limit and rejects non-2xx
 * replies. Any exception along the way, including a playlist with no usable line, makes measure
 * return 0.
 */
package com.veltetix.app.data.api

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response

/**
 * 线路测速：经共享 OkHttp 下载一小段媒体（最多 3 秒或 512 KB），返回字节/秒。
 * - HLS 播放列表（.m3u8）跟到它指向的媒体：主列表 → 首个子列表 → 首个分片，相对地址按列表地址解析。
 * - 任何失败、非 2xx 或一个字节都没读到时返回 0（详情页显示为“不可用”）。
 */
object SpeedTester {

    private const val MAX_MILLIS = 3_000L
    private const val MAX_BYTES = 512 * 1024L
    private const val MAX_PLAYLIST_HOPS = 3

    suspend fun measure(url: String): Long = withContext(Dispatchers.IO) {
        runCatching { download(mediaUrl(url.trim().toHttpUrl())) }.getOrDefault(0L)
    }

    /** 播放列表取第一条非注释行作为下一跳，直到拿到非 .m3u8 的媒体地址。 */
    private fun mediaUrl(start: HttpUrl): HttpUrl {
        var url = start
        var hops = 0
        // hops++ is compared before it increments, so the loop fetches at most three playlists. If
        // the URL still ends in .m3u8 after that, the playlist file itself is downloaded and
        // timed.
        while (url.encodedPath.lowercase().contains(".m3u8") && hops++ < MAX_PLAYLIST_HOPS) {
            url = open(url).use { response ->
                val next = response.body!!.string().lineSequence().map { it.trim() }
                    .first { it.isNotEmpty() && !it.startsWith("#") }
                // 按重定向后的最终地址解析相对 URI
                response.request.url.resolve(next) ?: throw IOException("bad playlist uri: $next")
            }
        }
        return url
    }

    private fun download(url: HttpUrl): Long {
        // The clock starts before the request is sent, so connection and server latency count
        // against the rate.
        val started = System.nanoTime()
        val deadline = started + TimeUnit.MILLISECONDS.toNanos(MAX_MILLIS)
        return open(url).use { response ->
            val input = response.body!!.byteStream()
            val buffer = ByteArray(8 * 1024)
            var total = 0L
            try {
                // The limits are checked only between reads, so the total can pass 512 KB by up to
                // one 8 KB buffer.
                while (total < MAX_BYTES && System.nanoTime() < deadline) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    total += n
                }
            } catch (e: IOException) {
                // 读到一半超时或断开：按已读到的部分计算
            }
            val elapsed = (System.nanoTime() - started).coerceAtLeast(1L)
            // Example: 262,144 bytes read in 500,000,000 ns gives 524,288 bytes per second.
            if (total == 0L) 0L else total * 1_000_000_000L / elapsed
        }
    }

    /** 每次请求整体限时 MAX_MILLIS；非 2xx 视为失败。 */
    private fun open(url: HttpUrl): Response {
        val call = ApiClient.okHttpClient.newCall(Request.Builder().url(url).build())
        // The call timeout covers the whole exchange, including reading the body. A slow download
        // therefore ends in the IOException that download catches.
        call.timeout().timeout(MAX_MILLIS, TimeUnit.MILLISECONDS)
        val response = call.execute()
        if (!response.isSuccessful) {
            // The response is closed before throwing so its connection is released; the status
            // code is still readable afterwards.
            response.close()
            throw IOException("HTTP ${response.code}")
        }
        return response
    }
}
