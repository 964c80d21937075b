/*
 * Checks LockScreenService's lifecycle and its screen receiver under Robolectric. One test creates
 * the service and reads back its foreground notification, its receiver registration and its
 * restart mode. It then runs the main looper to see a player that starts later get picked up, and
 * destroys the service to see the receiver go. The other test sends screen broadcasts before and
 * after the preference flag is set and checks which of them starts the lock screen.
 */
package com.misabex.musicwall

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.content.edit
import androidx.test.core.app.ApplicationProvider
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.receiver.ScreenReceiver
import com.misabex.musicwall.service.LockScreenService
import com.misabex.musicwall.ui.LockScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LockScreenServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Keeps only ScreenReceiver instances, so other receivers the app registers do not affect the
     * counts.
     */
    private fun screenReceivers() = shadowOf(app).registeredReceivers.filter { it.broadcastReceiver is ScreenReceiver }

    @Test
    fun serviceRunsInForegroundWatchesTheScreenAndRefreshesTheTrack() {
        // create runs onCreate only, without delivering a start intent.
        val controller = Robolectric.buildService(LockScreenService::class.java).create()
        val service = controller.get()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("musicwall_bg", notification.channelId)
        assertEquals("Music Wall actif", notification.extras.getString("android.title"))
        // single fails if the service registered no ScreenReceiver or more than one.
        val filter = screenReceivers().single().intentFilter
        assertTrue(filter.hasAction(Intent.ACTION_SCREEN_ON) && filter.hasAction(Intent.ACTION_SCREEN_OFF))
        // START_STICKY asks the system to restart the service after it is killed, and a null
        // intent is what such a restart delivers.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))

        // A player that starts later is picked up by the periodic refresh.
        FakePlayer(app, "Plus tard", "Quelqu'un").start()
        // Three seconds of main-looper time must let the service's periodic refresh run at least
        // once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("Plus tard", MediaManager.trackInfo.value.title)

        controller.destroy()
        // Destroying the service must unregister its receiver.
        assertTrue(screenReceivers().isEmpty())
    }

    @Test
    fun screenEventsShowTheLockScreenOnlyWhileItIsOn() {
        Robolectric.buildService(LockScreenService::class.java).create()

        // The preference is not set yet, so the receiver's flag check keeps screen-off from
        // starting anything.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(app).nextStartedActivity)

        app.getSharedPreferences(LockScreenService.PREFS, Context.MODE_PRIVATE)
            .edit { putBoolean(LockScreenService.KEY_LOCKSCREEN_ON, true) }
        // Once the flag is stored under the service's keys, screen-on starts the lock screen.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()
        val shown = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, LockScreenActivity::class.java), shown.component)
        // NEW_TASK is required because the receiver starts the activity from a context that is not
        // an activity.
        assertTrue(shown.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
