/*
 * Adds the history route to a navigation graph and shows the history screen when that route is
 * current.
 */
package com.veltetix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.veltetix.app.ui.screens.library.HistoryScreen

fun NavGraphBuilder.AppNavHostHistoryDestination(
    navController: NavHostController
) {
    composable(Routes.HISTORY) {
        // Picking an item pushes its detail route, built from the item's id; back pops the top
        // entry.
        HistoryScreen(
            onOpenDetail = { item -> navController.navigate(Routes.detail(item.id)) },
            onBack = { navController.popBackStack() }
        )
    }
}
