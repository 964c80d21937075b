/*
 * Drives MediaNotificationService against fake media sessions and reads the track it publishes
 * through MediaManager.trackInfo. The listener must prefer a playing session over a paused one,
 * else take the first. It must follow the chosen session's metadata and playback callbacks. It
 * rescans the sessions only when a notification flagged as a media session is posted or any
 * notification is removed. With no session left, it falls back to a placeholder track with no
 * artist or art.
 */
package com.misabex.musicwall

import android.app.Application
import android.app.Notification
import android.media.MediaMetadata
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.service.MediaNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaNotificationServiceTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Builds a posted notification from a fixed package; only with media set does its extras carry
     * EXTRA_MEDIA_SESSION, the flag that decides whether a post causes a rescan.
     */
    private fun posted(media: Boolean): StatusBarNotification {
        val notification = Notification()
        if (media) notification.extras.putBoolean(Notification.EXTRA_MEDIA_SESSION, true)
        @Suppress("DEPRECATION")
        return StatusBarNotification("com.example.player", "com.example.player", 1, null, Process.myUid(), 0,
            notification, Process.myUserHandle(), null, 0L)
    }

    @Test
    fun followsThePlayingSessionElseTheFirst() {
        // The paused session starts first, so picking the second proves that playing wins over
        // order.
        val paused = FakePlayer(app, "En pause", "Artiste A", playing = false).start()
        val playing = FakePlayer(app, "En cours", "Artiste B", durationMs = 200_000, positionMs = 42_000).start()
        val listener = Robolectric.buildService(MediaNotificationService::class.java).create().get()
        // The service is only created, never bound, so this call is what makes it scan the
        // sessions for the first time.
        listener.onListenerConnected()

        val track = MediaManager.trackInfo.value
        assertEquals("En cours", track.title)
        assertEquals("Artiste B", track.artist)
        assertEquals("Album de Artiste B", track.album)
        assertEquals(200_000L, track.durationMs)
        assertEquals(42_000L, track.positionMs)
        assertTrue(track.isPlaying)
        assertEquals(100, track.albumArt!!.width)

        // The session's own changes reach the track.
        val next = MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, "Suivante").build()
        shadowOf(playing.controller).setMetadata(next)
        shadowOf(playing.controller).executeOnMetadataChanged(next)
        // The metadata callback reaches the service through the main looper, so it is idled before
        // the new title is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Suivante", MediaManager.trackInfo.value.title)
        playing.setState(playing = false)
        assertFalse(MediaManager.trackInfo.value.isPlaying)

        // Both paused: the first session; a rescan only on a media notification or any removal.
        paused.setState(playing = true, notify = false)
        listener.onNotificationPosted(posted(media = false))
        assertEquals("Suivante", MediaManager.trackInfo.value.title)
        listener.onNotificationPosted(posted(media = true))
        assertEquals("En pause", MediaManager.trackInfo.value.title)
        paused.setState(playing = false, notify = false)
        playing.setState(playing = true, notify = false)
        // A removal rescans even when the removed notification has no media flag, and the playing
        // session is picked again.
        listener.onNotificationRemoved(posted(media = false))
        assertEquals("Suivante", MediaManager.trackInfo.value.title)

        // No session at all.
        shadowOf(app.getSystemService(android.media.session.MediaSessionManager::class.java)).clearControllers()
        assertEquals("Aucun titre", MediaManager.trackInfo.value.title)
        assertEquals("", MediaManager.trackInfo.value.artist)
        assertNull(MediaManager.trackInfo.value.albumArt)
        assertFalse(MediaManager.trackInfo.value.isPlaying)
    }
}
