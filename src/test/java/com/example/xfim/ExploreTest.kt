/*
 * Tests the explore screen's filtering and paging, mostly by building ExploreViewModel directly
 * with route arguments and reading its flows. Requests reach the stub server, and the tests check
 * its logged URLs for the exact query each filter produces. The last test stops that server to
 * force the built-in year range.
 */
package com.example.xfim

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.ui.screens.ExploreViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ExploreTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Passes route arguments straight into a SavedStateHandle, so the view model starts as if
     * opened by that route, with no UI involved.
     */
    private fun exploreWith(vararg args: Pair<String, Any?>) =
        ExploreViewModel(stub.context as Application, SavedStateHandle(mapOf(*args)))

    @Test
    fun pickingAYearShowsThatYearsMovies() {
        stub.launch()
        compose.click("Exploră")
        compose.waitForText("Umbre pe Dunăre")
        compose.click("2024")
        // Picking 2024 must remove a movie from another year before the 2024 titles are checked.
        compose.waitForNoText("Umbre pe Dunăre")
        for (title in listOf("Drumul spre casă", "Planeta tăcută", "Detectivul Popescu")) compose.waitForText(title)
    }

    @Test
    fun theRoutesGenreAndYearFilterTheFirstPage() {
        val explore = exploreWith("genre" to "Drama", "year" to 2020)
        awaitUntil { explore.movies.value.isNotEmpty() }
        assertEquals(listOf("Cetatea de lut"), explore.movies.value.map { it.title })
        // The first request combines both route filters with page 1 and a page size of 15.
        assertTrue(stub.server.requests.any { it.endsWith("action=search&genre=Drama&year=2020&page=1&limit=15") })
    }

    @Test
    fun changingTheGenreReloadsFromPageOne() {
        val explore = exploreWith("year" to -1)
        // The first page holds 15 movies, and after loadNextPage the list holds 20.
        awaitUntil { explore.movies.value.size == 15 }
        explore.loadNextPage()
        awaitUntil { explore.movies.value.size == 20 }
        explore.onGenreSelected("Comedie")
        // Waits for the reload to finish and for the list to shrink, showing that the genre change
        // replaced the list rather than appending to it.
        awaitUntil { !explore.isLoading.value && explore.movies.value.size < 20 }
        assertEquals(listOf(3, 12, 14), explore.movies.value.map { it.id })
        // The new query starts again from page 1 and carries only the genre.
        assertTrue(stub.server.requests.last().endsWith("action=search&genre=Comedie&page=1&limit=15"))
    }

    @Test
    fun aGenrePickedWhileThePageLoadsReplacesThatLoad() {
        val explore = exploreWith("year" to -1)
        // The genre is picked while the first load is still running. Only the genre's movies may
        // remain, and no error may show.
        explore.onGenreSelected("Comedie")
        awaitUntil { !explore.isLoading.value && explore.movies.value.isNotEmpty() }
        assertEquals(listOf(3, 12, 14), explore.movies.value.map { it.id })
        assertEquals(null, explore.errorMessage.value)
    }

    @Test
    fun theYearsFallBackToTheBuiltInRangeWhenTheServerFails() {
        val fromServer = exploreWith()
        awaitUntil { fromServer.years.value.isNotEmpty() }
        assertEquals(listOf(2024, 2023, 2022, 2021, 2020, 2019, 2018, 2017), fromServer.years.value)
        // With the server stopped, the second view model's year request fails.
        stub.server.stop()
        val fallback = exploreWith()
        awaitUntil { fallback.years.value.isNotEmpty() }
        // The fallback is 1986 to 2026 in descending order, 41 years.
        assertEquals((1986..2026).reversed().toList(), fallback.years.value)
    }
}
