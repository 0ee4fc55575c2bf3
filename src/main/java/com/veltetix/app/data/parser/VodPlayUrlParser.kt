/*
 * Turns a play_from string and a play_url string into a list of playable sources. parse splits
 * both strings into groups on the line separator, pairs names with episode groups by index, and
 * passes the result to selectPlayableLines. parseEpisodes splits each group on '#', then splits
 * each token at its first '$' into a name and a URL, and cleans both. selectPlayableLines drops
 * every episode whose URL fails isDirectPlayable, removes lines left empty, and reorders the rest.
 * The object keeps no mutable state.
 */
package com.veltetix.app.data.parser

import com.veltetix.app.data.model.Episode
import com.veltetix.app.data.model.PlaySource

/**
 * Parses MacCMS/CMS10 play groups:
 *   play_from: m3u8$$$mp4     play_url: ep1$url#ep2$url$$$ep1$url
 */
object VodPlayUrlParser {

    /**
     * Three literal dollar signs; the backslashes stop Kotlin from reading them as string
     * templates.
     */
    private const val LINE_SEPARATOR = "\$\$\$"
    private const val EPISODE_SEPARATOR = "#"
    private const val NAME_URL_SEPARATOR = '$'

    /**
     * Removed from both ends of every group, name and URL, so quotes and the listed space and
     * byte-order characters never reach an Episode.
     */
    private val TRIM_CHARS = charArrayOf(
        ' ', '\t', '\n', '\r', '"', '\'', '\u00A0', '\u3000', '\uFEFF'
    )

    /**
     * These are compared against the end of the URL after its query and fragment are cut off.
     */
    private val DIRECT_EXTENSIONS = listOf(
        ".m3u8", ".mp4", ".flv", ".mkv", ".ts", ".mpd", ".mov", ".m4v", ".webm", ".avi"
    )

    fun parse(playFrom: String?, playUrl: String?): List<PlaySource> {
        if (playUrl.isNullOrBlank()) return emptyList()

        val names = splitLines(playFrom)
        val groups = splitLines(playUrl)

        if (groups.isEmpty()) return emptyList()

        // The loop runs to the longer list. A name with no group gets a null group, which yields
        // no episodes and is skipped. A group with no name gets the fallback name.
        val count = maxOf(names.size, groups.size)
        val result = ArrayList<PlaySource>(count)

        for (i in 0 until count) {
            val episodes = parseEpisodes(groups.getOrNull(i))
            if (episodes.isEmpty()) continue

            // The fallback uses i + 1, the group's position, so skipped groups leave gaps: if
            // group 0 is empty, the first kept line carries the number 2.
            val name = names.getOrNull(i)?.let { cleanText(it) }.orEmpty()
            result += PlaySource(
                name = name.ifBlank { "\u7ebf\u8def${i + 1}" },
                episodes = episodes
            )
        }

        // The returned order can differ from the play_from order because this call sorts the
        // lines.
        return selectPlayableLines(result)
    }

    /**
     * Keep only episodes that look directly playable, then drop empty lines.
     * Prefers lines whose name mentions m3u8, then lines with more playable episodes.
     */
    fun selectPlayableLines(lines: List<PlaySource>): List<PlaySource> {
        // sortedWith is stable, so lines tied on both keys keep their input order. Example: a line
        // named "mp4" with 3 episodes and a line named "m3u8" with 1 episode gives the "m3u8" line
        // first, because the name key outranks the count.
        return lines.mapNotNull { line ->
            val playable = line.episodes.filter { isDirectPlayable(it.url) }
            if (playable.isEmpty()) null else line.copy(episodes = playable)
        }.sortedWith(
            compareByDescending<PlaySource> { it.name.contains("m3u8", ignoreCase = true) }
                .thenByDescending { it.episodes.size }
        )
    }

    fun isDirectPlayable(url: String): Boolean {
        if (url.isBlank()) return false
        val lower = url.substringBefore('#').substringBefore('?').trim().lowercase()
        if (lower.isEmpty()) return false
        // This is a substring test, so a path such as "/v.m3u8/index" also counts as playable.
        if (lower.contains(".m3u8")) return true
        return DIRECT_EXTENSIONS.any { lower.endsWith(it) }
    }

    fun parseEpisodes(rawLine: String?): List<Episode> {
        if (rawLine.isNullOrBlank()) return emptyList()

        val episodes = mutableListOf<Episode>()
        var autoIndex = 0

        // Every '#' splits the group, so each token is the text between two separators.
        rawLine.split(EPISODE_SEPARATOR).forEach { token ->
            val cleaned = cleanText(token)
            if (cleaned.isEmpty()) return@forEach

            val sep = cleaned.indexOf(NAME_URL_SEPARATOR)
            val name: String
            val url: String

            if (sep >= 0) {
                name = cleanText(cleaned.substring(0, sep))
                url = cleanUrl(cleaned.substring(sep + 1))
            } else {
                name = ""
                url = cleanUrl(cleaned)
            }

            // Tokens such as "ep1$", whose URL cleans to empty, are dropped here, before the
            // counter moves.
            if (url.isEmpty()) return@forEach

            // Counts every kept episode, so fallback names follow the episode position
            autoIndex++
            if (name.isBlank()) {
                // The fallback name wraps the counter in escaped text, so the third kept episode
                // gets 3.
                episodes += Episode(name = "\u7b2c${autoIndex}\u96c6", url = url)
            } else {
                episodes += Episode(name = name, url = url)
            }
        }

        return episodes
    }

    /**
     * Null or blank input gives an empty list. Otherwise every piece is kept, empty ones included,
     * so indexes stay aligned: "a$$$$$$b" gives ["a", "", "b"].
     */
    fun splitLines(raw: String?): List<String> =
        raw?.takeIf { it.isNotBlank() }
            ?.split(LINE_SEPARATOR)
            ?.map { cleanText(it) }
            .orEmpty()

    private fun cleanText(raw: String): String = raw.trim(*TRIM_CHARS)

    /**
     * The value is trimmed, the two HTML forms of '&' are unescaped, and then it is trimmed again.
     * The contains check skips both replace calls when the URL has no '&'.
     */
    private fun cleanUrl(raw: String): String {
        var url = cleanText(raw)
        if (url.isEmpty()) return url
        if (url.contains('&')) {
            url = url.replace("&amp;", "&").replace("&#38;", "&")
        }
        return cleanText(url)
    }
}
