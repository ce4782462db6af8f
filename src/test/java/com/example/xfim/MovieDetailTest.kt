/*
 * Tests the movie detail screen: its similar movies, a favourite that persists, counting a view on
 * play, opening explore by genre, and an unknown id. Most tests click through the app launched by
 * StubRule and inspect the stub server's logged requests or stored data. The last test builds
 * MovieDetailViewModel directly with a movieId argument.
 */
package com.example.xfim

import android.app.Application
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.ui.screens.MovieDetailViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MovieDetailTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun theDetailShowsTheMovieAndSimilarMoviesWithoutItself() {
        stub.launch()
        compose.click("Ultimul tren")
        compose.waitForText("Un mecanic trebuie să oprească un tren deturnat înainte de Brașov.")
        compose.waitForText("Filme similare")
        compose.waitForText("Cursa")
        // The title appears only once, so the similar list leaves the movie itself out.
        compose.onAllNodesWithText("Ultimul tren").assertCountEquals(1)
        // Similar movies are fetched by the movie's genre, asking for 16 from page 1.
        assertEquals(true, stub.server.requests.any { it.endsWith("action=search&genre=Actiune&page=1&limit=16") })
    }

    @Test
    fun theFavouriteSurvivesLeavingAndReopening() {
        val scenario = stub.launch()
        compose.click("Ultimul tren")
        compose.waitForDescription("Adaugă la favorite")
        compose.onNodeWithContentDescription("Adaugă la favorite").performClick()
        compose.waitForDescription("Elimină din favorite")
        // Leaving and reopening the movie must still show it as a favourite.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.click("Ultimul tren")
        compose.waitForDescription("Elimină din favorite")
        compose.click("Bibliotecă")
        compose.waitForText("Ultimul tren")
    }

    @Test
    fun playCountsAViewAndOpensThePlayer() {
        val scenario = stub.launch()
        compose.click("Ultimul tren")
        compose.click("Vizionează")
        compose.waitUntil(TIMEOUT) { scenario.playerView() != null }
        compose.waitForNoText("Acasă")
        @Suppress("UNCHECKED_CAST")
        val movie = (stub.server.data["movies"] as List<Map<String, Any?>>).first { it["id"] == 4L }
        // The expected count is one more than 4 * 37, so playing adds exactly one view.
        assertEquals(4L * 37 + 1, movie["views"])
    }

    @Test
    fun aGenreLeadsToExploreFilteredByIt() {
        stub.launch()
        compose.click("Ultimul tren")
        compose.click("Thriller")
        compose.waitForText("Toți anii")
        compose.waitForText("Codul verde")
        // The genre filter must remove movies from other genres.
        compose.waitForNoText("Drumul spre casă")
    }

    @Test
    fun anUnknownIdShowsTheError() {
        // The stub server has no movie with id 999.
        val detail = MovieDetailViewModel(stub.context as Application, SavedStateHandle(mapOf("movieId" to 999)))
        awaitUntil { detail.errorMessage.value != null }
        // After the error, movie stays null.
        assertNull(detail.movie.value)
    }
}
