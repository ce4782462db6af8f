/*
 * Opens the TV tab of MainActivity against the API stub. It checks that the channel layout follows
 * the TV display mode setting and that picking a channel plays that channel's stream. Layout is
 * judged by the top edges of channel names: equal tops mean a shared row, different tops mean
 * stacked items.
 */
package com.example.xfim

import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.SettingsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TvTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * Unclipped bounds give a node's top even when part of the node lies outside the visible area.
     */
    private fun top(text: String) = compose.onNodeWithText(text).getUnclippedBoundsInRoot().top

    @Test
    fun theTabListsTheChannelsInTheTvDisplayMode() {
        stub.launch()
        compose.click("TV")
        for (channel in listOf("TVR 1", "Pro TV", "Antena 1", "Digi 24")) compose.waitForText(channel)
        // In the default mode the first two channels share a row.
        assertEquals(top("TVR 1"), top("Pro TV"))
        runBlocking { SettingsManager(stub.context).setTvDisplayMode(DisplayMode.LIST) }
        // Changing the setting while the tab is shown must relayout it; waitUntil allows time for
        // the new mode to reach the screen.
        compose.waitUntil(TIMEOUT) { top("TVR 1") != top("Pro TV") }
        assertNotEquals(top("Pro TV"), top("Antena 1"))
    }

    @Test
    fun aChannelOpensThePlayerWithItsStream() {
        val scenario = stub.launch()
        compose.click("TV")
        compose.click("Antena 1")
        compose.waitUntil(TIMEOUT) { scenario.playerView()?.player?.currentMediaItem != null }
        val uri = scenario.playerView()!!.player!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        assertEquals(BuildConfig.API_BASE_URL + "media/sample.wav?channel=3", uri)
        // The exact path with its channel query must have reached the stub, showing the player
        // really requested the stream.
        compose.waitUntil(TIMEOUT) { stub.server.requests.any { it == "/media/sample.wav?channel=3" } }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Back leaves the player, and the channel list shows again.
        compose.waitForText("Digi 24")
    }
}
