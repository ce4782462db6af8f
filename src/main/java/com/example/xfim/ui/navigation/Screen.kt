/*
 * Defines the app's navigation routes as a closed set of singleton screens, each with a route
 * pattern, a display title and an optional icon. Placeholders in braces mark route arguments, and
 * the createRoute helpers fill them in to build concrete routes to navigate to. The three screens
 * with no icon each take one path argument.
 */
package com.example.xfim.ui.navigation

import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CollectionsBookmark
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

sealed class Screen(val route: String, val title: String, val icon: ImageVector?) {
    object Home : Screen("home", "Acasă", Icons.Default.Home)

    /**
     * The pattern declares genre and year as optional query arguments, but createRoute leaves out
     * any that are absent: createRoute(year = 2020) gives "explore?year=2020" and createRoute()
     * gives just "explore".
     */
    object Explore : Screen("explore?genre={genre}&year={year}", "Exploră", Icons.Default.Explore) {
        // This helper constructs the route with optional parameters
        fun createRoute(genre: String? = null, year: Int? = null): String {
            val builder = StringBuilder("explore")
            val params = mutableListOf<String>()
            if (genre != null) {
                // Encode the genre for use in the query string
                params.add("genre=${Uri.encode(genre)}")
            }
            if (year != null) {
                params.add("year=$year")
            }
            if (params.isNotEmpty()) {
                // The "?" is added only when there is at least one parameter. For example, genre
                // "Sci Fi" with year 1999 gives "explore?genre=Sci%20Fi&year=1999".
                builder.append("?").append(params.joinToString("&"))
            }
            return builder.toString()
        }
    }

    object MyLibrary : Screen("my_library", "Bibliotecă", Icons.Default.CollectionsBookmark)

    object Tv : Screen("tv", "TV", Icons.Default.Tv)

    object Settings : Screen("settings", "Setări", Icons.Default.Settings)

    object TvPlayer : Screen("tv_player/{movieId}", "TV Player", null) {
        /**
         * The channel id fills the slot named movieId in the pattern, so the destination reads it
         * under the "movieId" argument.
         */
        fun createRoute(channelId: Int) = "tv_player/$channelId"
    }

    object MovieDetail : Screen("movie_detail/{movieId}", "Detalii Film", null) {
        fun createRoute(movieId: Int) = "movie_detail/$movieId"
    }

    object Player : Screen("player/{movieId}", "Player", null) {
        fun createRoute(movieId: Int) = "player/$movieId"
    }
}
