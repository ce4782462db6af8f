/*
 * The start: stands in for the device that launches the app. It brings up the API stub,
 * launches MainActivity under Robolectric (the app's host here), prints the texts that the
 * first screen shows and writes target/xfim-start.png when native graphics can draw here.
 * Run with `mvn -q test-compile exec:exec@start`.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.xfim.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        lateinit var server: ApiServer
        override fun before() { server = ApiServer().start() }
        override fun after() = server.stop()
    }).around(compose)

    @Test
    fun start() {
        val textNodes = SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)
        // The first screen is ready once the home movies (or the error) have come in.
        runCatching {
            compose.waitUntil(20_000) { compose.onAllNodes(textNodes).fetchSemanticsNodes().size > 8 }
        }
        compose.waitForIdle()
        println("== The first screen shows:")
        compose.onAllNodes(textNodes).fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println("  " + it.text) }
        try {
            val view = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/xfim-start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("== No screenshot: native graphics cannot draw here ($e)")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
