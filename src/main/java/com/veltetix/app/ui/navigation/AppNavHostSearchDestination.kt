/*
 * Adds the search route to a navigation graph and shows the search screen when that route is
 * current.
 */
package com.veltetix.app.ui.navigation

import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.veltetix.app.ui.screens.search.SearchScreen

fun NavGraphBuilder.AppNavHostSearchDestination(
    navController: NavHostController
) {
    composable(Routes.SEARCH) {
        // Clicking an item pushes its detail route, built from the item's id; back pops the top
        // entry.
        SearchScreen(
            onItemClick = { item -> navController.navigate(Routes.detail(item.id)) },
            onBack = { navController.popBackStack() }
        )
    }
}
