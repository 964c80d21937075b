/*
 * Exercises MainActivity's permission cards and its activation button under Robolectric, changing
 * the grants through shadowed settings and system services. The activity reads the grants again
 * only when a refresh button is clicked, so each test changes a grant and then clicks refresh
 * before checking the cards. The activities and services the screen starts are read back from the
 * application shadow's queue of started intents.
 */
package com.misabex.musicwall

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.misabex.musicwall.service.LockScreenService
import com.misabex.musicwall.service.MediaNotificationService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * This rule launches MainActivity itself before each test.
     */
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Writes the secure setting Android uses to list enabled notification listeners, as a
     * flattened component name; by default it names this app's own listener.
     */
    private fun grantNotificationAccess(listener: ComponentName = ComponentName(app, MediaNotificationService::class.java)) {
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", listener.flattenToString())
    }

    /**
     * Takes the first match because several cards can share a button label, and scrolls it into
     * view before clicking.
     */
    private fun click(text: String) = compose.onAllNodesWithText(text)[0].performScrollTo().performClick()

    @Test
    fun cardsOpenTheirSettingsAndRefreshRereadsTheGrants() {
        // With nothing granted, three refresh buttons are shown, one per card.
        compose.onAllNodesWithText("Actualiser le statut").assertCountEquals(3)

        click("Ouvrir Accès aux notifications")
        // Each card's button must start the matching system settings screen.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
        click("Autoriser l'affichage")
        val overlay = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        // The overlay settings screen is aimed at this package through a package: data URI.
        assertEquals("package:com.misabex.musicwall", overlay.dataString)
        click("Exempter Music Wall")
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(app).nextStartedActivity.action)

        // Another app's listener is not this app's.
        grantNotificationAccess(ComponentName("com.example.other", "com.example.other.Listener"))
        // The check must match this app's own component, not merely the presence of some listener.
        assertFalse(MainActivity.isNotificationListenerEnabled(app))
        grantNotificationAccess()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        click("Actualiser le statut")
        // After refreshing, only the overlay card is left: the granted cards disappear rather than
        // being marked as done.
        compose.onAllNodesWithText("Actualiser le statut").assertCountEquals(1)
        compose.onAllNodesWithText("Ouvrir Accès aux notifications").assertCountEquals(0)
        compose.onAllNodesWithText("Exempter Music Wall").assertCountEquals(0)
        compose.onNodeWithText("Autoriser l'affichage").assertIsDisplayed()
    }

    @Test
    fun activateWaitsForBothGrantsThenStoresTheFlagAndStartsTheService() {
        // The button stays disabled, with its waiting label, until both grants are present.
        compose.onNodeWithText("Accorde les permissions d'abord").performScrollTo().assertIsNotEnabled()

        grantNotificationAccess()
        click("Actualiser le statut")
        // Notification access on its own keeps the button disabled.
        compose.onNodeWithText("Accorde les permissions d'abord").assertIsNotEnabled()

        ShadowSettings.setCanDrawOverlays(true)
        click("Actualiser le statut")
        // The battery exemption is never granted in this test, so the warning is shown, yet
        // activation is still allowed.
        compose.onNodeWithText("⚠ Permission batterie recommandée sur ce téléphone").performScrollTo().assertIsDisplayed()
        compose.onNodeWithText("✓  Activer l'écran de verrouillage").assertIsEnabled().performClick()

        val prefs = app.getSharedPreferences(LockScreenService.PREFS, Context.MODE_PRIVATE)
        // Activation stores the flag that ScreenReceiver reads, then starts the service with its
        // start action.
        assertTrue(prefs.getBoolean(LockScreenService.KEY_LOCKSCREEN_ON, false))
        val started: Intent = shadowOf(app).nextStartedService
        assertEquals(ComponentName(app, LockScreenService::class.java), started.component)
        assertEquals(LockScreenService.ACTION_START, started.action)
    }
}
