/*
 * Tracks one media session at a time and publishes its current track as a StateFlow for the rest
 * of the app. Session lists arrive through onSessionsChanged, either from the notification
 * listener or from refresh. The method picks a controller, moves the callback subscription to it
 * and publishes a snapshot at once. After that, the controller callback republishes on every
 * metadata or playback change. Transport commands and position reads go to the same
 * activeController, so the selection rule decides both what is shown and what gets controlled.
 */
package com.misabex.musicwall.manager

import android.content.ComponentName
import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.util.Log
import com.misabex.musicwall.data.TrackInfo
import com.misabex.musicwall.service.MediaNotificationService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object MediaManager {

    private val TAG = "MediaManager"

    /**
     * Starts with a default TrackInfo so collectors have a value before any session is seen; each
     * update replaces the whole object.
     */
    private val _trackInfo = MutableStateFlow(TrackInfo())
    val trackInfo: StateFlow<TrackInfo> = _trackInfo.asStateFlow()

    /**
     * The controller whose data is published and which receives commands; null when no session
     * exists, so commands are no-ops and position reads 0.
     */
    private var activeController: MediaController? = null

    // ─── Callback sur le MediaController actif ────────────────────────────────

    private val controllerCallback = object : MediaController.Callback() {

        // Déclenché quand le titre/artiste/pochette change
        override fun onMetadataChanged(metadata: MediaMetadata?) {
            Log.d(TAG, "Metadata changed: ${metadata?.getString(MediaMetadata.METADATA_KEY_TITLE)}")
            // The callback only carries the part that changed, so the new metadata is paired with
            // the controller's current playback state.
            updateTrackInfo(metadata, activeController?.playbackState)
        }

        // Déclenché quand play/pause change
        override fun onPlaybackStateChanged(state: PlaybackState?) {
            Log.d(TAG, "Playback state: ${state?.state}")
            // Same pairing in reverse: the new state is combined with the controller's current
            // metadata.
            updateTrackInfo(activeController?.metadata, state)
        }
    }

    // ─── Mise à jour de la liste des sessions (appelé par NotificationListenerService)

    fun onSessionsChanged(controllers: List<MediaController>) {
        // The old subscription is dropped before reselecting so a previous session can no longer
        // overwrite the published track; if the same controller is picked again it is registered
        // once, not twice.
        Log.d(TAG, "Sessions changed: ${controllers.size} controllers")

        // Désabonner de l'ancienne session
        activeController?.unregisterCallback(controllerCallback)

        // Priorité : lecteur en état PLAYING, sinon premier de la liste
        val playing = controllers.find {
            it.playbackState?.state == PlaybackState.STATE_PLAYING
        }
        // Example: [A paused, B playing] selects B; [A paused, C stopped] selects A; an empty list
        // selects null, which publishes "Aucun titre" with isPlaying false.
        activeController = playing ?: controllers.firstOrNull()

        activeController?.registerCallback(controllerCallback)

        // Mise à jour immédiate avec les infos actuelles
        updateTrackInfo(activeController?.metadata, activeController?.playbackState)
    }

    // ─── Fallback : scan manuel si NotificationListener pas encore actif ──────

    fun refresh(context: Context) {
        // Requires this app's notification listener to be granted; on any failure the current
        // controller and published track are left unchanged.
        try {
            val mgr = context.getSystemService(Context.MEDIA_SESSION_SERVICE)
                    as MediaSessionManager

            val cn = ComponentName(context, MediaNotificationService::class.java)

            // The listener's component name is what authorises reading other apps' sessions.
            val controllers = mgr.getActiveSessions(cn)
            onSessionsChanged(controllers)

        } catch (e: SecurityException) {
            // NotificationListener pas encore autorisé ou connecté
            Log.w(TAG, "getActiveSessions denied — notification listener not bound yet: ${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "refresh error: ${e.message}")
        }
    }

    // ─── Position de lecture ──────────────────────────────────────────────────

    fun getCurrentPositionMs(): Long =
        activeController?.playbackState?.position ?: 0L

    // ─── Commandes de contrôle ────────────────────────────────────────────────

    fun sendPlay()     { activeController?.transportControls?.play() }
    /**
     * Each command goes to the active controller and is silently dropped when there is none.
     */
    fun sendPause()    { activeController?.transportControls?.pause() }
    fun sendNext()     { activeController?.transportControls?.skipToNext() }
    fun sendPrevious() { activeController?.transportControls?.skipToPrevious() }

    // ─── Construction du TrackInfo ────────────────────────────────────────────

    private fun updateTrackInfo(metadata: MediaMetadata?, state: PlaybackState?) {
        // Missing fields fall back to "Aucun titre", empty strings and 0. Album art falls back to
        // the general art key. positionMs is the position PlaybackState recorded at its last
        // update, not a live value. Only STATE_PLAYING counts as playing, so buffering or stopped
        // read as false.
        _trackInfo.value = TrackInfo(
            title = metadata?.getString(MediaMetadata.METADATA_KEY_TITLE) ?: "Aucun titre",
            artist = metadata?.getString(MediaMetadata.METADATA_KEY_ARTIST) ?: "",
            album = metadata?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: "",
            albumArt = metadata?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: metadata?.getBitmap(MediaMetadata.METADATA_KEY_ART),
            durationMs = metadata?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L,
            positionMs = state?.position ?: 0L,
            isPlaying = state?.state == PlaybackState.STATE_PLAYING
        )
    }
}
