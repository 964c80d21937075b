/*
 * Builds a MediaController backed by a reflective proxy of the session's binder interface, so that
 * commands from the app reach an object the test can inspect. The constructor sets the
 * controller's metadata and first playback state through Robolectric shadows without notifying
 * anyone. start then registers the controller with the shadowed MediaSessionManager. Later,
 * setState replaces the state and, by default, fires the playback callback and drains the main
 * looper, so observers see the change before it returns.
 */
package com.misabex.musicwall

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.Process
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.Proxy

/**
 * Another app's media session, as this app sees it through MediaSessionManager. The session's
 * side is a proxy of the hidden ISessionController that records the calls it gets (play, next, …).
 */
class FakePlayer(
    private val context: Context,
    title: String,
    artist: String,
    durationMs: Long = 185_000,
    positionMs: Long = 0,
    playing: Boolean = true,
) {
    /**
     * Holds the name of every method called on the proxy, in order; transport commands are mixed
     * in with other calls the controller makes, which is why the tests filter this list.
     */
    val calls = mutableListOf<String>()
    val controller: MediaController

    init {
        // The interface is not public API, so it is loaded by name rather than referenced
        // directly.
        val binderInterface = Class.forName("android.media.session.ISessionController")
        val binder = Binder()
        val session = Proxy.newProxyInstance(binderInterface.classLoader, arrayOf(binderInterface)) { _, method, _ ->
            calls += method.name
            when (method.returnType) {
                // Calls that return an IBinder, such as asBinder, get the same plain Binder every
                // time.
                IBinder::class.java -> binder
                // Primitive return types get zero or false, because a proxy that returns null for
                // a primitive throws.
                Int::class.javaPrimitiveType -> 0
                Long::class.javaPrimitiveType -> 0L
                Boolean::class.javaPrimitiveType -> false
                else -> null
            }
        }
        // The token's constructor is not accessible, so it is opened by reflection and given this
        // process's uid and the proxied controller.
        val token = MediaSession.Token::class.java
            .getDeclaredConstructor(Int::class.javaPrimitiveType, binderInterface)
            .apply { isAccessible = true }
            .newInstance(Process.myUid(), session)
        controller = MediaController(context, token)
        // The package name and metadata live on the shadow; the album is derived from the artist,
        // and the art is a blank 100 x 100 bitmap.
        shadowOf(controller).setPackageName("com.example.player")
        shadowOf(controller).setMetadata(
            MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, "Album de $artist")
                .putLong(MediaMetadata.METADATA_KEY_DURATION, durationMs)
                .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888))
                .build()
        )
        // No one can have registered a callback on a controller built a few lines above, so the
        // notification is skipped.
        setState(playing, positionMs, notify = false)
    }

    /** Makes the session visible to the app, as a player that has just started does. */
    fun start(): FakePlayer = apply {
        shadowOf(context.getSystemService(MediaSessionManager::class.java)).addController(controller)
    }

    fun setState(playing: Boolean, positionMs: Long = 0, notify: Boolean = true) {
        // The state carries the given position and a playback speed of 1.
        val state = PlaybackState.Builder()
            .setState(if (playing) PlaybackState.STATE_PLAYING else PlaybackState.STATE_PAUSED, positionMs, 1f)
            .build()
        shadowOf(controller).setPlaybackState(state)
        if (notify) {
            // The callback is fired by hand and the main looper drained, so callbacks posted to it
            // have run before setState returns.
            shadowOf(controller).executeOnPlaybackStateChanged(state)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
