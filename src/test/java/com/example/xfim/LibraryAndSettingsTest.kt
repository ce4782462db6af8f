/*
 * Tests the library tabs and the settings screen, and checks that SettingsManager stores and reads
 * each setting. Favourites and history are seeded through their repositories before launch. The
 * settings tests go through the UI, through a fresh SettingsManager, or straight into the
 * DataStore, and then read the values back.
 */
package com.example.xfim

import android.graphics.Color
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.data.DisplayMode
import com.example.xfim.data.MyListRepository
import com.example.xfim.data.PlaybackPositionManager
import com.example.xfim.data.PlayerOrientation
import com.example.xfim.data.SettingsManager
import com.example.xfim.data.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LibraryAndSettingsTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun removingAFavouriteTakesItOffTheList() {
        // Two favourites, ids 3 and 8, are stored before launch.
        runBlocking { MyListRepository(stub.context).apply { addMovie(3); addMovie(8) } }
        stub.launch()
        compose.click("Bibliotecă")
        compose.waitForText("Pisica Mimi")
        compose.onNodeWithContentDescription("Elimină Vara lui Andrei din favorite").performClick()
        // Removing one favourite must leave the other in the list.
        compose.waitForNoText("Vara lui Andrei")
        compose.waitForText("Pisica Mimi")
    }

    @Test
    fun deletingFromHistoryTakesItOff() {
        // Progress for movie 4 is stored, which gives history one entry.
        runBlocking { PlaybackPositionManager(stub.context).saveProgress(4, 29_000, 30_000) }
        stub.launch()
        compose.click("Bibliotecă")
        compose.click("Istoric")
        compose.waitForDescription("Șterge Ultimul tren din istoric")
        compose.onNodeWithContentDescription("Șterge Ultimul tren din istoric").performClick()
        // Deleting the only entry shows the empty-history text.
        compose.waitForText("Istoricul este gol.")
    }

    @Test
    fun theSettingsScreenChangesASetting() {
        stub.launch()
        compose.click("Setări")
        compose.waitForText("Temă întunecată")
        // onNode needs exactly one match, and the dark-theme switch is the only toggleable node
        // expected here.
        compose.onNode(isToggleable()).performClick()
        compose.click("Monospace")
        // The switch and the chip reflect the stored values only after their flows emit, so both
        // are awaited.
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().size == 1 }
        compose.waitUntil(TIMEOUT) { compose.onAllNodes(hasText("Monospace") and isSelected()).fetchSemanticsNodes().size == 1 }
        val settings = SettingsManager(stub.context)
        // A fresh SettingsManager confirms that both changes reached storage.
        awaitUntil { runBlocking { settings.isDarkTheme.first() && settings.subtitleFontFamily.first() == "Monospace" } }
    }

    @Test
    fun eachSettingWrittenIsReadBack() = runBlocking<Unit> {
        SettingsManager(stub.context).apply {
            setDarkTheme(true)
            setPlayerOrientation(PlayerOrientation.PORTRAIT)
            setMovieDisplayMode(DisplayMode.LIST)
            setTvDisplayMode(DisplayMode.LIST)
            setSubtitleTextSize(24f)
            setSubtitleBackgroundOpacity(0.25f)
            setSubtitleTextColor(Color.YELLOW)
            setSubtitleBackgroundColor(Color.BLUE)
            setSubtitleFontFamily("Serif")
        }
        // A second instance reads the values back from storage, not from the first instance's
        // memory.
        SettingsManager(stub.context).apply {
            assertEquals(true, isDarkTheme.first())
            assertEquals(PlayerOrientation.PORTRAIT, playerOrientation.first())
            assertEquals(DisplayMode.LIST, movieDisplayMode.first())
            assertEquals(DisplayMode.LIST, tvDisplayMode.first())
            assertEquals(24f, subtitleTextSize.first())
            assertEquals(0.25f, subtitleBackgroundOpacity.first())
            assertEquals(Color.YELLOW, subtitleTextColor.first())
            assertEquals(Color.BLUE, subtitleBackgroundColor.first())
            assertEquals("Serif", subtitleFontFamily.first())
        }
    }

    @Test
    fun anUnknownStoredOrientationOrDisplayModeFallsBackToTheDefault() = runBlocking<Unit> {
        // Writes raw strings that match no enum constant straight into the DataStore, bypassing
        // the setters.
        stub.context.settingsDataStore.edit {
            it[SettingsManager.PLAYER_ORIENTATION] = "SIDEWAYS"
            it[SettingsManager.MOVIE_DISPLAY_MODE] = "CAROUSEL"
            it[SettingsManager.TV_DISPLAY_MODE] = "WALL"
        }
        SettingsManager(stub.context).apply {
            // An unknown orientation reads as LANDSCAPE, and unknown display modes read as GRID.
            assertEquals(PlayerOrientation.LANDSCAPE, playerOrientation.first())
            assertEquals(DisplayMode.GRID, movieDisplayMode.first())
            assertEquals(DisplayMode.GRID, tvDisplayMode.first())
        }
    }
}
