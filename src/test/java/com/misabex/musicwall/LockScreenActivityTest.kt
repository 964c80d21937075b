/*
 * Drives LockScreenActivity under Robolectric against a fake player's session, with a local stub
 * server standing in for the lyrics and cover services. Before each test both managers are pointed
 * at the server, and after each test the server is closed. The open helper makes the track visible
 * to MediaManager before launching, so the screen has it from the start. The tests cover showing
 * over the keyguard, transport commands reaching the session, the hold-to-unlock gesture with Back
 * ignored, and the karaoke highlight.
 */
package com.misabex.musicwall

import android.app.Application
import android.app.KeyguardManager
import android.view.KeyEvent
import android.view.WindowManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.misabex.musicwall.manager.CoverArtManager
import com.misabex.musicwall.manager.LyricsManager
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.ui.LockScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LockScreenActivityTest {

    /**
     * An empty compose rule attaches to whichever Compose activity the test launches itself,
     * instead of launching one.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * JUnit creates a new instance for each test, so each test gets its own server, which
     * stopStubs closes.
     */
    private val server = StubServer()
    /**
     * Set by open and read by the controls test to inspect the calls made on the session.
     */
    private lateinit var player: FakePlayer

    @Before
    fun pointManagersAtStubs() {
        // Both managers are singletons with mutable base URLs, so they must point at this server
        // before the screen starts any fetch.
        LyricsManager.baseUrl = server.baseUrl
        CoverArtManager.baseUrl = server.baseUrl
    }

    @After
    fun stopStubs() = server.close()

    /** Another app plays a track; the service's refresh shows it to MediaManager; then the screen opens. */
    private fun open(title: String, artist: String, positionMs: Long = 0): ActivityScenario<LockScreenActivity> {
        player = FakePlayer(app, title, artist, positionMs = positionMs).start()
        MediaManager.refresh(app)
        return ActivityScenario.launch(LockScreenActivity::class.java)
    }

    @Test
    fun showsThePlayingTrackOverTheKeyguard() {
        open("Une chanson", "Un artiste").onActivity { activity ->
            assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED != 0)
        }
        // The title and artist come from the FakePlayer metadata, through MediaManager.
        compose.onNodeWithText("Une chanson").assertIsDisplayed()
        compose.onNodeWithText("Un artiste").assertIsDisplayed()

        // The second page: the square cover with the track's progress.
        compose.onRoot().performTouchInput { swipeLeft() }
        // 185_000 ms, FakePlayer's default duration, is formatted as 3:05.
        compose.onNodeWithText("3:05").assertIsDisplayed()
    }

    @Test
    fun controlsReachThePlayersSession() {
        open("Une chanson", "Un artiste")

        compose.onNodeWithContentDescription("Précédent").performClick()
        compose.onNodeWithContentDescription("Suivant").performClick()
        compose.onNodeWithContentDescription("Pause").performClick()
        // The proxy records other calls as well, so only transport names are compared; the player
        // starts in the playing state, so the middle button sends pause.
        assertEquals(listOf("previous", "next", "pause"), player.calls.filter { it in CONTROLS })

        // The state change is delivered through the callback, so the middle button has switched to
        // play before the next lookup.
        player.setState(playing = false)
        compose.onNodeWithContentDescription("Lecture").performClick()
        // last is used because earlier entries in the list already include pause.
        assertEquals("play", player.calls.last { it in CONTROLS })
    }

    @Test
    fun onlyAFullHoldUnlocksAndBackDoesNothing() {
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        keyguard.setKeyguardLocked(true)
        val scenario = open("Une chanson", "Un artiste")
        val unlock = compose.onNodeWithContentDescription("Maintenir pour déverrouiller")

        // Neither this Back press nor the 1_000 ms hold that follows may finish the activity, as
        // the assertion after them checks.
        scenario.onActivity { activity ->
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        // The hold is measured on the compose clock, so it lasts exactly the given time whatever
        // the real time.
        hold(unlock, 1_000)
        // With the keyguard now reported unlocked, the activity must still not be finishing after
        // the short hold.
        keyguard.setKeyguardLocked(false)
        scenario.onActivity { assertFalse(it.isFinishing) }

        // The keyguard is locked again, so the longer hold starts from the same state as the short
        // one.
        keyguard.setKeyguardLocked(true)
        // 1_600 ms must count as a full hold, where 1_000 ms did not.
        hold(unlock, 1_600)
        // The keyguard was asked to go away: once it does, the lock screen closes.
        keyguard.setKeyguardLocked(false)
        scenario.onActivity { assertTrue(it.isFinishing) }
    }

    @Test
    fun karaokePageMarksTheLineForThePosition() {
        // In the stub lyrics for this track, the line checked below is the current one at 23_000
        // ms.
        open("Minuit sur la ville", "Les Nuits Bleues", positionMs = 23_000)
        // Two swipes reach the third page, where the lyrics are shown.
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.onRoot().performTouchInput { swipeLeft() }

        // The lyrics arrive from the server off the main thread, so the test waits up to five
        // seconds for the line to appear.
        compose.waitUntil(5_000) {
            compose.onAllNodes(hasText("Minuit sur la ville, personne ne dort")).fetchSemanticsNodes().isNotEmpty()
        }
        // The selected flag that KaraokeDisplay sets on the current line tells it apart from its
        // neighbours.
        compose.onNode(hasText("Minuit sur la ville, personne ne dort") and isSelected()).assertIsDisplayed()
        compose.onNode(hasText("La rue retient son souffle") and isSelected().not()).assertIsDisplayed()
    }

    private fun hold(node: SemanticsNodeInteraction, ms: Long) {
        // Down and up are sent as separate gestures with the clock advanced in between, which a
        // click or a swipe cannot express.
        node.performTouchInput { down(center) }
        compose.mainClock.advanceTimeBy(ms)
        node.performTouchInput { up() }
        compose.waitForIdle()
    }

    private companion object {
        /**
         * The transport methods of the session interface; every other call the proxy records is
         * ignored.
         */
        val CONTROLS = setOf("play", "pause", "next", "previous")
    }
}
