/*
 * Plays a movie in MainActivity with the API stub and checks what the player does with the saved
 * position and with screen brightness. Each test first calls play, which stores 20 s of progress
 * for id 3 and reaches the resume prompt. The test then answers the prompt and inspects the media3
 * player through playerView. StubRule is the outer rule, so the stub and cleared stores exist
 * before the compose rule starts. Progress and finished ids are read back through
 * PlaybackPositionManager inside waitUntil, since the app writes them without the test awaiting
 * it.
 */
package com.example.xfim

import android.view.WindowManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.data.PlaybackPositionManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class PlayerTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()
    /**
     * Built on first use inside a test, after StubRule has cleared the stores.
     */
    private val positions by lazy { PlaybackPositionManager(stub.context) }

    /** Saves 20 s of "Vara lui Andrei" (id 3), then opens it from Home and plays it. */
    private fun play(): ActivityScenario<MainActivity> {
        runBlocking { positions.saveProgress(3, 20_000, 30_000) }
        return stub.launch().also {
            compose.click("Vara lui Andrei")
            compose.click("Reia vizionarea")
            compose.waitForText("Vrei să reiei", substring = true)
        }
    }

    @Test
    fun resumeSeeksFiveSecondsBeforeTheSavedPosition() {
        val scenario = play()
        compose.onNodeWithText("Reia").performClick()
        compose.waitForNoText("Reia")
        val position = scenario.playerView()!!.player!!.currentPosition
        // Resume goes back 5 s from the saved 20 s, giving 15 s. The upper bound leaves a second
        // for playback to advance before the read.
        assertTrue("position $position", position in 15_000L..16_000L)
        // The player must have fetched the media from the stub; startsWith lets a query string
        // follow the path.
        assertTrue(stub.server.requests.any { it.startsWith("/media/sample.wav") })
    }

    @Test
    fun startingOverClearsTheSavedPosition() {
        val scenario = play()
        compose.onNodeWithText("De la început").performClick()
        compose.waitForNoText("De la început")
        assertEquals(0L, scenario.playerView()!!.player!!.currentPosition)
        // Starting over must also remove the saved position. This is polled because the removal
        // need not be finished when the prompt closes.
        compose.waitUntil(TIMEOUT) { runBlocking { positions.getPosition(3) } == null }
    }

    @Test
    fun brightnessDragsStartFromTheScreenKeepTheirIndicatorAndEndWithThePlayer() {
        val scenario = play()
        compose.onNodeWithText("Reia").performClick()
        compose.waitForNoText("Reia")
        fun brightness(): Float {
            var value = 0f
            scenario.onActivity { value = it.window.attributes.screenBrightness }
            return value
        }
        // A short drag down on the left edge, from the window's default (no override).
        compose.onRoot().performTouchInput { swipe(Offset(width * 0.05f, centerY - 60f), Offset(width * 0.05f, centerY - 20f)) }
        // A value above 0.1 shows that the drag set an override in place of the window default.
        assertTrue("brightness ${brightness()}", brightness() > 0.1f)
        // A second drag on the same side, 1 s after the first ended, keeps its indicator shown.
        compose.mainClock.advanceTimeBy(1_000)
        compose.onRoot().performTouchInput { down(Offset(width * 0.05f, centerY)); moveBy(Offset(0f, -40f)) }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNodeWithText("%", substring = true).assertExists()
        compose.onRoot().performTouchInput { up() }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForText("Reia vizionarea")
        // Leaving the player must hand brightness back to the window default, whatever the drags
        // set.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness())
    }

    @Test
    fun closingSavesThePositionAndPastNinetyPercentFinishes() {
        val scenario = play()
        compose.onNodeWithText("Reia").performClick()
        // Waits until the media's duration is known so the seek lands inside it. Pausing keeps the
        // position at exactly the sought value when it is saved.
        compose.waitUntil(TIMEOUT) { (scenario.playerView()?.player?.duration ?: 0) > 0 }
        scenario.onActivity { scenario.playerView()!!.player!!.apply { pause(); seekTo(12_000) } }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Closing stores the position the player stood at, 12 s, which does not count as finished.
        compose.waitUntil(TIMEOUT) { runBlocking { positions.getPosition(3) } == 12_000L }

        compose.click("Reia vizionarea")
        compose.click("Reia")
        compose.waitUntil(TIMEOUT) { (scenario.playerView()?.player?.duration ?: 0) > 0 }
        // 28 s is meant to lie past 90 % of the media, so closing there marks the movie finished.
        scenario.onActivity { scenario.playerView()!!.player!!.apply { pause(); seekTo(28_000) } }
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        // Finished ids are held as strings. Once the movie is finished, its saved position must be
        // gone as well.
        compose.waitUntil(TIMEOUT) { "3" in runBlocking { positions.finishedMovieIds.first() } }
        assertNull(runBlocking { positions.getPosition(3) })
    }
}
