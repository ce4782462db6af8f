package com.example.xfim

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.datastore.preferences.core.edit
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.xfim.data.MyListRepository
import com.example.xfim.data.dataStore
import com.example.xfim.data.settingsDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import stubs.ApiServer
import java.time.Duration

/** Runs the API stub around each test, after clearing what an earlier test stored. */
class StubRule : ExternalResource() {
    lateinit var server: ApiServer
    val context: Context get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        runBlocking {
            // Both DataStores are cleared, so no position, finish or setting leaks from an earlier
            // test.
            context.dataStore.edit { it.clear() }
            context.settingsDataStore.edit { it.clear() }
            val favorites = MyListRepository(context)
            // Favourites are removed one by one through MyListRepository, since their storage is
            // not cleared above.
            favorites.favoriteMovieIds.first().forEach { favorites.removeMovie(it.toInt()) }
        }
        server = ApiServer().start()
        // Offering version 1 matches the installed one, so no update dialog covers the screens
        // under test.
        offerVersion(1)
    }

    /** The version that the stub offers; 1 is the installed one, so no update dialog shows. */
    @Suppress("UNCHECKED_CAST")
    fun offerVersion(versionCode: Long) {
        (server.data["update"] as MutableMap<String, Any?>)["version_code"] = versionCode
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes the app and lets the main looper finish what it queued: a DataStore edit that a view
     * model started runs its transform there, and left unrun it would hold the store's lock.
     */
    override fun after() {
        scenario?.close()
        // About 20 rounds of 16 ms looper idling, with short sleeps, let work finishing on other
        // threads post back to the looper and run.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        server.stop()
    }

    /**
     * The scenario is kept so that after() can close it even when the test fails.
     */
    fun launch(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
}

/**
 * 15 s, shared by every wait in these tests and by awaitUntil.
 */
const val TIMEOUT = 15_000L

/**
 * Without substring, the node text must equal text exactly.
 */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(TIMEOUT) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.waitForNoText(text: String) =
    waitUntil(TIMEOUT) { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

fun ComposeTestRule.waitForDescription(description: String) =
    waitUntil(TIMEOUT) { onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

/** Waits for a condition that coroutines on the main looper bring about, running that looper. */
fun awaitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + TIMEOUT
    while (!condition()) {
        // After TIMEOUT ms this throws IllegalStateException rather than waiting forever.
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
        Thread.sleep(20)
    }
}

/** The media3 PlayerView that a player screen shows. */
fun ActivityScenario<MainActivity>.playerView(): PlayerView? {
    var found: PlayerView? = null
    onActivity { activity ->
        fun search(view: View) {
            if (view is PlayerView) found = view
            // The search is depth first over the whole decor view. If several PlayerViews exist,
            // the last one visited is returned.
            if (view is ViewGroup) for (i in 0 until view.childCount) search(view.getChildAt(i))
        }
        search(activity.window.decorView)
    }
    return found
}

/** Taps the first node with this text (a movie can stand in several rows at once). */
fun ComposeTestRule.click(text: String) {
    // Waiting first keeps onFirst from failing on an empty match while the screen is still
    // loading.
    waitForText(text)
    onAllNodesWithText(text).onFirst().performClick()
}
