package com.misabex.musicwall.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.misabex.musicwall.service.LockScreenService

/**
 * Registered by LockScreenService for SCREEN_ON and SCREEN_OFF: shows the lock screen while the
 * user has turned it on from MainActivity.
 */
class ScreenReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // The flag is read on every broadcast, so switching it off takes effect at the next screen
        // event without unregistering the receiver.
        val prefs = context.getSharedPreferences(LockScreenService.PREFS, Context.MODE_PRIVATE)
        if (prefs.getBoolean(LockScreenService.KEY_LOCKSCREEN_ON, false)) {
            LockScreenService.showLockScreen(context)
        }
    }
}
