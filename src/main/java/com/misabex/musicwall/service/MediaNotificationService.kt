/*
 * Acts as the notification listener whose granted access lets the app read other apps' media
 * sessions. Once connected, it subscribes to active-session changes and runs an initial scan,
 * forwarding each controller list to MediaManager.onSessionsChanged. Posted media notifications
 * and any removed notification trigger extra rescans. sessionManager is set on connect and cleared
 * on disconnect, so those rescans only happen while connected.
 */
package com.misabex.musicwall.service

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.media.session.MediaSessionManager
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.misabex.musicwall.manager.MediaManager

class MediaNotificationService : NotificationListenerService() {

    private val TAG = "MediaNotifService"
    private var sessionManager: MediaSessionManager? = null

    private val sessionListener = MediaSessionManager.OnActiveSessionsChangedListener { controllers ->
        Log.d(TAG, "Active sessions changed: ${controllers?.size ?: 0}")
        // A null list from the system becomes empty, which clears the active controller in
        // MediaManager.
        MediaManager.onSessionsChanged(controllers ?: emptyList())
    }

    override fun onListenerConnected() {
        Log.d(TAG, "NotificationListenerService CONNECTED")

        val mgr = getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
        sessionManager = mgr

        // Session access is checked against this listener's component, so every session call
        // passes it.
        val cn = ComponentName(this, MediaNotificationService::class.java)

        // 1. S'abonner aux changements de session
        try {
            // Subscription and the initial scan sit in separate try blocks, so one failing does
            // not skip the other.
            mgr.addOnActiveSessionsChangedListener(sessionListener, cn)
        } catch (e: Exception) {
            Log.e(TAG, "addOnActiveSessionsChangedListener failed: ${e.message}")
        }

        // 2. Scan initial immédiat
        try {
            MediaManager.onSessionsChanged(mgr.getActiveSessions(cn))
        } catch (e: Exception) {
            Log.e(TAG, "getActiveSessions failed: ${e.message}")
        }
    }

    override fun onListenerDisconnected() {
        Log.d(TAG, "NotificationListenerService DISCONNECTED")
        try {
            // Errors are ignored, and the reference is cleared anyway so the notification
            // callbacks stop rescanning.
            sessionManager?.removeOnActiveSessionsChangedListener(sessionListener)
        } catch (_: Exception) {}
        sessionManager = null
    }

    // Appelé à chaque notification postée — re-scan des sessions si elle porte une session média
    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        // Only notifications that carry a media session token trigger a rescan.
        val isMedia = sbn?.notification?.extras?.containsKey(
            Notification.EXTRA_MEDIA_SESSION
        ) == true

        if (isMedia) {
            // Null while disconnected, in which case nothing is rescanned.
            sessionManager?.let { mgr ->
                try {
                    val cn = ComponentName(this, MediaNotificationService::class.java)
                    // Failures are ignored, leaving MediaManager's current state unchanged.
                    MediaManager.onSessionsChanged(mgr.getActiveSessions(cn))
                } catch (_: Exception) {}
            }
        }
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification?) {
        // Re-scan quand une notification disparaît
        sessionManager?.let { mgr ->
            try {
                // Any removal rescans, media or not, so a player that drops its notification is no
                // longer selected.
                val cn = ComponentName(this, MediaNotificationService::class.java)
                MediaManager.onSessionsChanged(mgr.getActiveSessions(cn))
            } catch (_: Exception) {}
        }
    }
}
