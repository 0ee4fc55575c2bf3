/*
 * Route patterns with {placeholders}, plus builders that fill them in. player() defaults both
 * indices to 0, so player("42") gives "player/42?line=0&episode=0".
 */
package com.veltetix.app.ui.navigation

object Routes {
    const val HOME = "home"
    const val SEARCH = "search"
    const val FAVORITES = "favorites"
    const val HISTORY = "history"
    const val SETTINGS = "settings"
    const val DETAIL = "detail/{vodId}"
    /** line / episode 默认 0；line 为线路索引，episode 为剧集索引。 */
    const val PLAYER = "player/{vodId}?line={line}&episode={episode}"

    fun detail(vodId: String) = "detail/$vodId"
    fun player(vodId: String, line: Int = 0, episode: Int = 0) =
        "player/$vodId?line=$line&episode=$episode"
}
