/*
 * Runs the whole app against the stub server that StubRule provides, and checks tabs, the update
 * dialog and the player's orientation. StubRule has order 0, so it wraps and sets up before the
 * empty compose rule (order 1). That rule attaches to whatever activity stub.launch starts. Each
 * test launches the activity itself, so stored settings can be written before launch.
 */
package com.example.xfim

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.xfim.data.PlayerOrientation
import com.example.xfim.data.SettingsManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppTest {
    @get:Rule(order = 0) val stub = StubRule()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun startShowsTheFiveTabs() {
        stub.launch()
        // The bottom-bar labels; each must appear and be displayed.
        for (tab in listOf("Acasă", "Exploră", "TV", "Bibliotecă", "Setări")) {
            compose.waitForText(tab)
            compose.onNodeWithText(tab).assertIsDisplayed()
        }
    }

    @Test
    fun eachTabOpensItsScreen() {
        stub.launch()
        // Each pair is a tab and a text that only its screen shows. Acasă comes last, so the walk
        // also checks returning home.
        val screens = listOf("Exploră" to "Toți anii", "TV" to "TVR 1", "Bibliotecă" to "Istoric", "Setări" to "Temă întunecată", "Acasă" to "Caută filme")
        for ((tab, text) in screens) {
            compose.onNodeWithText(tab).performClick()
            compose.waitForText(text)
        }
    }

    @Test
    fun updateDialogOpensTheDownloadOfANewerVersion() {
        // The stub offers a newer version before launch, so the update check finds it; the dialog
        // names it 1.1.
        stub.offerVersion(2)
        stub.launch()
        compose.waitForText("Versiunea 1.1 este disponibilă.")
        compose.onNodeWithText("Descarcă").performClick()
        // Robolectric records started activities. nextStartedActivity returns the download intent
        // that the button fired.
        val intent = shadowOf(stub.context as Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The download URL is built from the API base URL plus the APK path.
        assertEquals(BuildConfig.API_BASE_URL + "media/xfim-1.1.apk", intent.dataString)
        compose.waitForNoText("Actualizare disponibilă")
    }

    @Test
    fun noUpdateDialogWhenTheInstalledVersionIsTheNewest() {
        stub.launch()
        compose.waitForText("Drumul spre casă")
        // Waits until the update request has been made, so the missing dialog is checked after the
        // check ran, not before it.
        compose.waitUntil(TIMEOUT) { stub.server.requests.any { "action=update" in it } }
        compose.waitForIdle()
        compose.waitForNoText("Actualizare disponibilă")
    }

    @Test
    fun thePlayerRouteFollowsTheOrientationSetting() {
        // AUTO is stored before launch, so the app reads it at start.
        runBlocking { SettingsManager(stub.context).setPlayerOrientation(PlayerOrientation.AUTO) }
        val scenario = stub.launch()
        compose.waitForText("Drumul spre casă")
        // Outside the player the activity asks for portrait, even with AUTO stored.
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, it.requestedOrientation) }
        compose.onNodeWithText("Vara lui Andrei").performClick()
        compose.waitForText("Vizionează")
        compose.onNodeWithText("Vizionează").performClick()
        compose.waitUntil(TIMEOUT) { scenario.playerView()?.player != null }
        compose.waitForIdle()
        // On the player route, AUTO becomes FULL_SENSOR.
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, it.requestedOrientation) }
    }
}
