/*
 * Shows a Compose media panel above the keyguard, wakes the screen and keeps it on. Play, pause,
 * next and previous taps go straight to MediaManager. The unlock action asks the system to dismiss
 * the keyguard and then closes the activity stack.
 */
package com.misabex.musicwall.ui

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.ui.theme.MusicWallTheme

class LockScreenActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // These flags let the window draw over the lock screen, turn the display on when it opens
        // and stop it from sleeping.
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
        )

        setContent {
            MusicWallTheme {
                LockScreenContent(
                    onUnlock     = { unlockPhone() },
                    onPlay       = { MediaManager.sendPlay() },
                    onPause      = { MediaManager.sendPause() },
                    onNext       = { MediaManager.sendNext() },
                    onPrevious   = { MediaManager.sendPrevious() }
                )
            }
        }
    }

    private fun unlockPhone() {
        val km = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // All three callbacks call finishAffinity, so the panel closes whether the user unlocks,
        // cancels or the request fails.
        km.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
            override fun onDismissSucceeded() { finishAffinity() }
            override fun onDismissCancelled() { finishAffinity() }
            override fun onDismissError()     { finishAffinity() }
        })
    }

    /**
     * Back presses do nothing, so the panel can only be left through the unlock action.
     */
    @Deprecated("Back navigation disabled on lock screen")
    @Suppress("DEPRECATION")
    override fun onBackPressed() { /** intentionally no-op */ }
}
