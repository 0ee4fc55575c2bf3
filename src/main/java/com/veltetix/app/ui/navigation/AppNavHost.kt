/*
 * Builds the app's Compose navigation graph, with every destination driven by one shared
 * NavHostController. Two effects start once: one drops back to home if a player or detail route is
 * on top at launch, the other listens for LAN push events for as long as the host is composed. A
 * pushed keyword is stored in PendingSearch before opening search, and a pushed URL is wrapped in
 * a one-episode MediaItem, cached, then opened in the player by id. Screens get only callbacks,
 * each of which navigates or pops on the same controller.
 */
package com.veltetix.app.ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.veltetix.app.data.MediaCache
import com.veltetix.app.data.model.Episode
import com.veltetix.app.data.model.MediaItem
import com.veltetix.app.data.model.PlaySource
import com.veltetix.app.server.LanEvent
import com.veltetix.app.server.LanEventBus
import com.veltetix.app.server.PendingSearch
import com.veltetix.app.ui.screens.detail.DetailScreen
import com.veltetix.app.ui.screens.home.HomeScreen
import com.veltetix.app.ui.screens.library.FavoritesScreen
import com.veltetix.app.ui.screens.player.PlayerScreen
import com.veltetix.app.ui.screens.settings.SettingsScreen

@Composable
fun AppNavHost(navController: NavHostController = rememberNavController()) {
    // 启动时若当前停留在播放页或详情页，回退到首页。
    LaunchedEffect(Unit) {
        val current = navController.currentBackStackEntry?.destination?.route
        // The current route reports the pattern and not the filled-in path, so it is compared with
        // the patterns registered below. Home itself stays on the stack.
        if (current == Routes.PLAYER || current == Routes.DETAIL) {
            // Pops every entry above home, so a player entry stacked over a detail entry goes too.
            navController.popBackStack(Routes.HOME, inclusive = false)
        }
    }

    // 手机推送：搜索请求带上关键词跳转到搜索页；播放请求直接播放推送的链接。
    LaunchedEffect(Unit) {
        // Because the effect is keyed on Unit, collection starts once and runs until AppNavHost
        // leaves composition.
        LanEventBus.events.collect { event ->
            when (event) {
                is LanEvent.SearchRequested -> {
                    // The keyword is set before navigating so it is already in place when the
                    // search screen reads it.
                    PendingSearch.keyword = event.keyword
                    // launchSingleTop reuses a search entry already on top instead of stacking
                    // another one.
                    navController.navigate(Routes.SEARCH) { launchSingleTop = true }
                }
                is LanEvent.PlayRequested -> {
                    // Each push gets a fresh id from the clock, for example "direct_123456", so
                    // later pushes do not reuse an earlier entry's id.
                    val item = MediaItem(
                        id = "direct_" + System.currentTimeMillis(),
                        title = "手机推送的直链",
                        playSources = listOf(
                            PlaySource(
                                name = "直链",
                                episodes = listOf(Episode("正片", event.url)),
                            ),
                        ),
                    )
                    // The item goes into MediaCache first, because the player route carries only
                    // the id and not the item.
                    MediaCache.put(item, "lan_push")
                    navController.navigate(Routes.player(item.id)) { launchSingleTop = true }
                }
                // Source and config pushes are handled where they arrive (settings).
                else -> Unit
            }
        }
    }

    NavHost(navController = navController, startDestination = Routes.HOME) {
        composable(Routes.HOME) {
            HomeScreen(
                onOpenSettings = { navController.navigate(Routes.SETTINGS) },
                onOpenSearch = { navController.navigate(Routes.SEARCH) },
                onOpenHistory = { navController.navigate(Routes.HISTORY) },
                onOpenFavorites = { navController.navigate(Routes.FAVORITES) },
                onOpenMarvel = {
                    // 设置 marvel 主题后打开搜索页。
                    PendingSearch.topic = PendingSearch.TOPIC_MARVEL
                    navController.navigate(Routes.SEARCH) { launchSingleTop = true }
                },
                onOpenDetail = { item -> navController.navigate(Routes.detail(item.id)) },
            )
        }
        composable(
            Routes.DETAIL,
            arguments = listOf(navArgument("vodId") { type = NavType.StringType }),
        ) {
            detailScreen(navController)
        }
        // Line and episode default to 0 when the path leaves them out.
        composable(
            Routes.PLAYER,
            arguments = listOf(
                navArgument("vodId") { type = NavType.StringType },
                navArgument("line") { type = NavType.IntType; defaultValue = 0 },
                navArgument("episode") { type = NavType.IntType; defaultValue = 0 },
            ),
        ) {
            playerScreen(navController)
        }
        // Search and history destinations are added by these builders on the same controller.
        AppNavHostSearchDestination(navController)
        AppNavHostHistoryDestination(navController)
        composable(Routes.FAVORITES) {
            favoritesScreen(navController)
        }
        composable(Routes.SETTINGS) {
            settingsScreen(navController)
        }
    }
}

@Composable
private fun detailScreen(navController: NavHostController) {
    // The entry shown by this destination; remembered so a later navigation does not swap its arguments.
    val args = remember { navController.currentBackStackEntry?.arguments }
    // A missing bundle or key yields an empty id instead of null.
    val vodId = args?.getString("vodId").orEmpty()
    // onPlay builds the player path from this entry's vodId plus the chosen line and episode
    // indexes.
    DetailScreen(
        vodId = vodId,
        onPlay = { line, episode -> navController.navigate(Routes.player(vodId, line, episode)) },
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun playerScreen(navController: NavHostController) {
    // Arguments are read once, the same way as on the detail destination.
    val args = remember { navController.currentBackStackEntry?.arguments }
    // Both getInt and the elvis fall back to 0, covering a missing key as well as a missing
    // bundle.
    PlayerScreen(
        vodId = args?.getString("vodId").orEmpty(),
        line = args?.getInt("line") ?: 0,
        episode = args?.getInt("episode") ?: 0,
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun favoritesScreen(navController: NavHostController) {
    // Opening an item pushes detail above favorites, so back returns here.
    FavoritesScreen(
        onOpenDetail = { item -> navController.navigate(Routes.detail(item.id)) },
        onBack = { navController.popBackStack() },
    )
}

@Composable
private fun settingsScreen(navController: NavHostController) {
    // Settings only pops; source and config pushes are handled inside it.
    SettingsScreen(onBack = { navController.popBackStack() })
}
