/*
 * Tests the home screen against the stub server: paging on scroll, search, the continue-watching
 * row, the watched mark, and retry after an outage. Playback progress is written with
 * PlaybackPositionManager before or during a run, so home has to read what another part of the app
 * stored. Paging is checked by parsing the page numbers of the logged home requests.
 */
package com.example.xfim

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.data.PlaybackPositionManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.ApiServer

@RunWith(AndroidJUnit4::class)
class HomeTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Takes the page number from each home request; "...page=2&limit..." gives "2".
     */
    private fun homePagesAsked() = stub.server.requests.filter { "action=home" in it }.map { it.substringAfter("page=").substringBefore("&") }

    @Test
    fun scrollingToTheEndAppendsTheNextPageAndStops() {
        stub.launch()
        compose.waitForText("Drumul spre casă")
        assertEquals(listOf("1"), homePagesAsked())
        // Scrolls the first scrollable node until the last movie is composed, which is what
        // triggers the next pages.
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Documentarul Deltei"))
        // Waits for three home requests, then lets the UI settle, so a fourth request would show
        // up in the assert below.
        compose.waitUntil(TIMEOUT) { homePagesAsked().size == 3 }
        compose.waitForIdle()
        assertEquals(listOf("1", "2", "3"), homePagesAsked())
        // The last movie appears exactly once, so appended pages add no duplicates.
        compose.onAllNodesWithText("Documentarul Deltei").assertCountEquals(1)
    }

    @Test
    fun searchShowsOnlyMatchingMovies() {
        stub.launch()
        compose.waitForText("Drumul spre casă")
        compose.onNodeWithText("Caută filme").performTextInput("ecou")
        compose.waitForText("Ecoul")
        compose.waitForNoText("Drumul spre casă")
        // While a query is typed, the Recomandate section is hidden.
        compose.onAllNodesWithText("Recomandate").assertCountEquals(0)
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun progressSavedWhileRunningShowsAtTheTopOnReturnAndADeletedEntryGoesAway() {
        (stub.server.data["movies"] as List<MutableMap<String, Any?>>).forEach { it["featured"] = false }
        val scenario = stub.launch()
        compose.click("Cetatea de lut")
        compose.waitForText("Vizionează")
        val positions = PlaybackPositionManager(stub.context)
        // Progress of 60 of 120 seconds is saved while the detail screen is open, behind the home
        // screen.
        runBlocking { positions.saveProgress(5, 60_000, 120_000) }
        // Going back must reveal the row without a relaunch, so home has to pick up progress saved
        // while it was not visible.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // The row arrives after the movies; it shows at the top without scrolling.
        compose.waitForText("Continuă vizionarea")
        compose.waitForDescription("Șterge Cetatea de lut")
        compose.onNodeWithContentDescription("Șterge Cetatea de lut").performClick()
        compose.waitForNoText("Continuă vizionarea")
        // Deleting from the row also clears the stored progress, not just the UI.
        assertTrue(runBlocking { positions.getWatchProgressList() }.isEmpty())
    }

    @Test
    fun aFinishedMovieIsMarkedAndLeavesContinueWatching() {
        // 29 of 30 seconds is saved before launch; the movie must count as finished.
        runBlocking { PlaybackPositionManager(stub.context).saveProgress(19, 29_000, 30_000) }
        stub.launch()
        compose.waitForText("Drumul spre casă")
        compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText("Cursa"))
        // The finished movie gets exactly one Vizionat mark and no continue-watching row.
        compose.waitForDescription("Vizionat")
        compose.onAllNodesWithContentDescription("Vizionat").assertCountEquals(1)
        compose.onAllNodesWithText("Continuă vizionarea").assertCountEquals(0)
    }

    @Test
    fun theErrorShowsWhenTheServerIsDownAndRetryLoads() {
        // The server is down before launch, so the first home load fails.
        stub.server.stop()
        stub.launch()
        compose.waitForText("Ne pare rău, vom reveni cât mai curând posibil.")
        // A new server is started and offered version 1 before Reîncearcă, so the retry loads from
        // it.
        stub.server = ApiServer().start()
        stub.offerVersion(1)
        compose.click("Reîncearcă")
        compose.waitForText("Drumul spre casă")
        compose.waitForNoText("Ne pare rău, vom reveni cât mai curând posibil.")
    }
}
