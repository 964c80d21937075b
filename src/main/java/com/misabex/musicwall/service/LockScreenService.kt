/*
 * Runs as a foreground service that keeps media tracking and screen-state listening alive in the
 * background. On creation it creates its notification channel, enters the foreground and registers
 * ScreenReceiver for screen on and off broadcasts. It refreshes MediaManager immediately, then
 * polls every five seconds on the main thread until destroyed. The companion offers entry points
 * to start the service and to bring up LockScreenActivity.
 */
package com.misabex.musicwall.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import com.misabex.musicwall.R
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.receiver.ScreenReceiver
import com.misabex.musicwall.ui.LockScreenActivity

class LockScreenService : Service() {

    private val TAG = "LockScreenService"
    private val CHANNEL_ID = "musicwall_bg"
    /**
     * Both the channel and this id are used for the foreground notification built in onCreate.
     */
    private val NOTIF_ID = 9001

    private lateinit var screenReceiver: ScreenReceiver

    /**
     * Bound to the main looper, so every scheduled refresh runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Refresh MediaManager toutes les 5 secondes
    private val refreshRunnable = object : Runnable {
        override fun run() {
            MediaManager.refresh(applicationContext)
            // Reschedules itself on each run, so the loop continues until onDestroy removes it.
            handler.postDelayed(this, 5_000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "Service created")

        createChannel()
        // The channel must exist before the notification is posted, and a service started with
        // startForegroundService must call startForeground promptly.
        startForeground(NOTIF_ID, buildNotification())

        // Enregistrer dynamiquement le ScreenReceiver
        screenReceiver = ScreenReceiver()
        // Screen on and off broadcasts only reach receivers registered at runtime, which is why
        // this one is not declared statically.
        IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
        }.also { filter ->
            registerReceiver(screenReceiver, filter)
        }

        // Refresh immédiat au démarrage
        MediaManager.refresh(applicationContext)
        // The first poll comes three seconds after the immediate refresh; later polls follow every
        // five seconds.
        handler.postDelayed(refreshRunnable, 3_000)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start request, including a restart after being killed, triggers a fresh scan.
        MediaManager.refresh(applicationContext)
        return START_STICKY // Le système redémarre le service s'il est tué
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(refreshRunnable)
        try {
            // Errors are swallowed, for instance when the receiver was never registered.
            unregisterReceiver(screenReceiver)
        } catch (_: Exception) {}
        Log.d(TAG, "Service destroyed — will restart via START_STICKY")
    }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Music Wall",
            NotificationManager.IMPORTANCE_LOW  // IMPORTANCE_LOW = pas de son/vibration
        ).apply {
            description = "Service actif en arrière-plan"
            setShowBadge(false)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * An ongoing, silent, low-priority notification that keeps the service in the foreground.
     */
    private fun buildNotification(): Notification = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("Music Wall actif")
        .setContentText("Écran de verrouillage musical")
        .setSmallIcon(R.drawable.ic_music_note)
        .setOngoing(true)
        .setSilent(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()

    companion object {
        const val PREFS = "musicwall_prefs"
        const val KEY_LOCKSCREEN_ON = "lockscreen_on"
        const val ACTION_START = "com.misabex.musicwall.action.START"

        fun start(context: Context) {
            val intent = Intent(context, LockScreenService::class.java)
            context.startForegroundService(intent)
        }

        fun showLockScreen(context: Context) {
            val intent = Intent(context, LockScreenActivity::class.java).apply {
                // NEW_TASK is required when starting from a non-activity context. SINGLE_TOP
                // reuses an instance already on top, and NO_USER_ACTION suppresses the user-leave
                // hint.
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_NO_USER_ACTION
            }
            context.startActivity(intent)
        }
    }
}
