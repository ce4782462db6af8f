package com.example.xfim.ui.navigation

import android.content.res.Configuration
import androidx.compose.animation.Crossfade
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.navArgument
import com.example.xfim.ui.screens.ExploreDestination
import com.example.xfim.ui.screens.HomeDestination
import com.example.xfim.ui.screens.MovieDetailDestination
import com.example.xfim.ui.screens.MyLibraryDestination
import com.example.xfim.ui.screens.SettingsDestination
import com.example.xfim.ui.screens.TvDestination
import com.example.xfim.ui.screens.TvPlayerDestination

// ---------------------------------------------------------------------------
// Navigation keys
// ---------------------------------------------------------------------------

/**
 * Navigation argument keys for the Explore screen.
 */
const val GENRE_KEY: String = "genre"
/**
 * Key strings must match the placeholder names in the Explore route and whatever reads the
 * arguments on that screen.
 */
const val YEAR_KEY: String = "year"

/**
 * Ordered list of destinations that appear as bottom-navigation tabs.
 * Using a top-level list lets the [AppBottomBar] render without hard-coded items.
 */
val bottomNavItems: List<Screen> = listOf(
    Screen.Home,
    Screen.Explore,
    Screen.Tv,
    Screen.MyLibrary,
    Screen.Settings
)

// ---------------------------------------------------------------------------
// Navigation graph host
// ---------------------------------------------------------------------------

/**
 * Root navigation graph for the application.
 *
 * Destinations are registered with [Screen] constants and delegate their
 * rendering to per-screen `*Destination` composables. The transition animations provide
 * directional slide + fade feedback.
 *
 * @param navController The [NavHostController] driving all navigation state.
 */
@Composable
fun AppNavHost(navController: NavHostController) {
    // Every non-pop move slides the new screen in from +1000 px and the old one out to -1000 px
    // over 400 ms; pops mirror the signs so back navigation reads as moving the other way.
    NavHost(
        navController = navController,
        startDestination = Screen.Home.route,
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        // ── Enter: incoming screen slides in from right ──────────────────────
        enterTransition = { slideInHorizontally(tween(400)) { 1000 } + fadeIn() },
        exitTransition = { slideOutHorizontally(tween(400)) { -1000 } + fadeOut() },
        // ── Pop: returning screen slides in from left ────────────────────────
        popEnterTransition = { slideInHorizontally(tween(400)) { -1000 } + fadeIn() },
        popExitTransition = { slideOutHorizontally(tween(400)) { 1000 } + fadeOut() }
    ) {
        // ── Home ─────────────────────────────────────────────────────────────
        composable(route = Screen.Home.route) {
            // Each destination receives the controller rather than callbacks, so every screen can
            // navigate on its own.
            HomeDestination(navController = navController)
        }

        // ── Explore (supports optional genre + year filter pre-selection) ────
        composable(
            route = Screen.Explore.route,
            arguments = listOf(
                // Optional genre name
                navArgument(GENRE_KEY) {
                    // Nullable with no default, so a route without the genre parameter delivers
                    // null.
                    type = NavType.StringType
                    nullable = true
                },
                // Optional release year
                navArgument(YEAR_KEY) {
                    // An Int argument cannot be nullable, hence a default stands in for "absent".
                    type = NavType.IntType
                    // Sentinel –1 signals "no year pre-selection"
                    defaultValue = -1
                }
            )
        ) {
            ExploreDestination(navController = navController)
        }

        // ── TV ───────────────────────────────────────────────────────────────
        composable(route = Screen.Tv.route) {
            TvDestination(navController = navController)
        }

        // ── My Library ───────────────────────────────────────────────────────
        composable(route = Screen.MyLibrary.route) {
            MyLibraryDestination(navController = navController)
        }

        // ── Settings ─────────────────────────────────────────────────────────
        composable(route = Screen.Settings.route) {
            SettingsDestination(navController = navController)
        }

        // ── Movie Detail ─────────────────────────────────────────────────────
        composable(
            route = Screen.MovieDetail.route,
            arguments = listOf(
                navArgument("movieId") { type = NavType.IntType }
            )
        ) {
            // The movieId argument is declared IntType, so a route whose movieId segment is not an
            // integer does not match this destination.
            MovieDetailDestination(navController = navController)
        }

        // ── Player ───────────────────────────────────────────────────────────
        composable(
            route = Screen.Player.route,
            arguments = listOf(
                navArgument("movieId") { type = NavType.IntType }
            )
        ) {
            // Only this destination is given no controller, so it has no navigation path of its
            // own from here.
            NavDestinations.playerDestination(this, it)
        }

        // ── TV Player ────────────────────────────────────────────────────────
        composable(
            route = Screen.TvPlayer.route,
            arguments = listOf(
                navArgument("movieId") { type = NavType.IntType }
            )
        ) {
            TvPlayerDestination(navController = navController)
        }
    }
}

// ---------------------------------------------------------------------------
// Shared navigation chrome
// ---------------------------------------------------------------------------

/**
 * Shared bottom [NavigationBar] used on the main tab screens.
 *
 * Renders [bottomNavItems] as [NavigationBarItem]s. The selected item derives from the
 * current back-stack destination's route, so it stays in sync regardless of how the user
 * navigated. While a movie detail route is shown no tab counts as selected. An item that
 * has focus is highlighted as well.
 *
 * @param navController The [NavController] owning the navigation graph.
 */
@Composable
fun AppBottomBar(navController: NavController) {
    // Read from the composition local so a rotation recomposes the bar, switching both its height
    // and label visibility.
    val isLandscape =
        LocalConfiguration.current.orientation ==
            Configuration.ORIENTATION_LANDSCAPE

    // Observed as state so the bar recomposes on every navigation, including back presses and deep
    // links, not only on taps made here.
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    // Null before the graph has an entry; every route check below then yields false, so no tab is
    // selected.
    val currentDestination = navBackStackEntry?.destination

    // Landscape pins the bar to 56dp because the labels are dropped there; portrait keeps the
    // default height.
    NavigationBar(
        modifier = Modifier.then(
            if (isLandscape) Modifier.height(56.dp)
            else Modifier
        ),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        // Tabs render in list order; reordering bottomNavItems reorders the bar, and each item
        // gets its own remembered interaction source keyed by position.
        bottomNavItems.forEach { screen ->
            // Strip query string before route matching (Explore has optional params)
            val isRouteMatch = currentDestination?.route
                ?.startsWith(screen.route.substringBefore("?")) == true

            // Movie detail routes never mark a tab as selected
            val isSelected = isRouteMatch &&
                !(currentDestination?.route?.startsWith("movie_detail") == true)

            // Kept per item and across recompositions so focus state survives; the same source is
            // handed to NavigationBarItem below, which is what lets collectIsFocusedAsState see
            // D-pad or keyboard focus on this item.
            val interactionSource = remember { MutableInteractionSource() }
            val isFocused by interactionSource.collectIsFocusedAsState()
            
            // Highlight if selected (route match) or focused (arrow navigation)
            val isHighlighted = isSelected || isFocused

            // Selected here means highlighted: a focused but unselected tab also gets the
            // indicator, so the user can tell where arrow-key focus sits.
            NavigationBarItem(
                selected = isHighlighted,
                onClick = {
                    navController.navigate(
                        // Explore uses a dynamic route builder (optional params / year),
                        // others use their static destination route.
                        if (screen is Screen.Explore) screen.createRoute() else screen.route
                    ) {
                        // Avoid building up the back stack when re-selecting a tab
                        popUpTo(navController.graph.findStartDestination().id) {
                            // Saves the popped tabs' state, but restoreState is false below, so
                            // that saved state is never read back when a tab is reselected.
                            saveState = true
                        }
                        // Reselecting the tab already on top reuses that entry instead of stacking
                        // a duplicate copy of the same destination.
                        launchSingleTop = true
                        // Don't restore stale back-stack state — always start fresh
                        restoreState = false
                    }
                },
                icon = {
                    Crossfade(
                            targetState = isSelected || isFocused,
                            animationSpec = tween(
                                durationMillis = 1500,
                                easing = FastOutSlowInEasing
                            ),
                            label = "icon_crossfade"
                    ) { selected ->
                        Icon(
                            imageVector = screen.icon!!,
                            contentDescription = screen.title,
                            tint = if (selected) MaterialTheme.colorScheme.tertiary
                            else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                },
                label = {
                    // Labels are hidden in landscape
                    if (!isLandscape) {
                        // Same target and timing as the icon crossfade, so the icon and label
                        // colours change together over 1500 ms.
                        Crossfade(
                            targetState = isSelected || isFocused,
                            animationSpec = tween(
                                durationMillis = 1500,
                                easing = FastOutSlowInEasing
                            ),
                            label = "label_crossfade"
                        ) { isSelectedForLabel ->
                            Text(
                                text = screen.title,
                                color = if (isSelectedForLabel) MaterialTheme.colorScheme.tertiary
                                else MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                },
                colors = NavigationBarItemDefaults.colors(
                    indicatorColor = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.10f)
                ),
                interactionSource = interactionSource
            )
        }
    }
}
