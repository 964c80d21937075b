package com.misabex.musicwall

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.misabex.musicwall.manager.CoverArtManager
import com.misabex.musicwall.manager.LyricsManager
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.ui.LockScreenActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.StubServer
import java.io.File

/**
 * The start: Robolectric plays Android and opens the app's screens as the system would.
 * `mvn test -Dtest=Launcher` opens MainActivity; with `-Dscreen=lock`, LockScreenActivity while
 * another app plays a track of the stubs/ catalogue, with the stubs/ server standing in for the
 * lyrics and cover services. Each screen's text is printed and its picture written to target/.
 * It asserts nothing, and the default test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    /**
     * An empty compose rule, because ActivityScenario launches the screens and the rule only reads
     * them.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun start() {
        // Without -Dscreen=lock, only the main screen is shown.
        if (System.getProperty("screen") != "lock") {
            show(ActivityScenario.launch(MainActivity::class.java), "main")
            return
        }
        // use closes the server once the pictures are written.
        StubServer().use { server ->
            LyricsManager.baseUrl = server.baseUrl
            // The base URLs are set on singletons and stay set for the rest of the JVM run.
            CoverArtManager.baseUrl = server.baseUrl
            // Same track and position as the karaoke test, so page 3 shows a highlighted line.
            FakePlayer(app, "Minuit sur la ville", "Les Nuits Bleues", positionMs = 23_000).start()
            // Refreshing before the launch lets the screen find the track on its first frame.
            MediaManager.refresh(app)
            val scenario = ActivityScenario.launch(LockScreenActivity::class.java)
            // The cover and the lyrics come from the stubs/ server, off the main thread.
            Thread.sleep(1_000)
            for (page in 1..3) {
                // Page 1 is shown before any swipe, and each later page is one swipe left.
                if (page > 1) compose.onRoot().performTouchInput { swipeLeft() }
                show(scenario, "lock-$page")
            }
        }
    }

    private fun show(scenario: ActivityScenario<*>, name: String) {
        // Waits for the UI to settle, so the printed text and the picture match.
        compose.waitForIdle()
        println("== $name ==")
        // The unmerged tree prints each text node on its own instead of merged into its parent.
        visibleText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Real pixels need the NATIVE graphics mode set on the class.
            val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(picture))
            val file = File("target/$name.png")
            // PNG is lossless, so the quality value 100 has no effect.
            file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("  -> ${file.absolutePath}")
        }
    }

    /**
     * Depth-first: a node's texts, then its descriptions in brackets, then its children.
     */
    private fun visibleText(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" } +
            node.children.flatMap(::visibleText)
}
