package com.example.xfim

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.xfim.data.MyListRepository
import com.example.xfim.data.dataStore
import com.example.xfim.data.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import stubs.ApiServer

/** Runs the API stub around each test, after clearing what an earlier test stored. */
class StubRule : ExternalResource() {
    lateinit var server: ApiServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        runBlocking {
            context.dataStore.edit { it.clear() }
            context.settingsDataStore.edit { it.clear() }
            val favorites = MyListRepository(context)
            favorites.favoriteMovieIds.first().forEach { favorites.removeMovie(it.toInt()) }
        }
        server = ApiServer().start()
    }

    override fun after() = server.stop()

    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)
}

const val TIMEOUT = 15_000L

fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(TIMEOUT) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(TIMEOUT) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.waitForDescription(description: String) =
    waitUntil(TIMEOUT) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }
