/*
 * Shows a setup screen that checks three system permissions (notification listener access, drawing
 * over other apps, and exemption from battery optimisation), opens the matching settings page for
 * each one, and starts the lock screen service. PermissionScreen keeps three state flags, and its
 * local refresh() fills them from system queries. refresh() runs once on first composition and
 * again whenever a card's "Actualiser le statut" button is tapped. Nothing here reruns it when the
 * user comes back from a settings page. Each PermissionCard only renders one flag and passes its
 * two callbacks on. The main button is enabled only when the first two flags are true. It stores
 * KEY_LOCKSCREEN_ON under the LockScreenService preferences, then starts that service in the
 * foreground with ACTION_START.
 */
package com.misabex.musicwall

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.edit
import androidx.core.net.toUri
import com.misabex.musicwall.service.LockScreenService
import com.misabex.musicwall.service.MediaNotificationService
import com.misabex.musicwall.ui.theme.MusicWallTheme

/**
 * Hosts the Compose permission screen inside the app theme, and its companion exposes the listener
 * check that PermissionScreen calls from refresh().
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MusicWallTheme { PermissionScreen() } }
    }

    companion object {
        /** Whether the user has enabled MediaNotificationService among the notification listeners. */
        fun isNotificationListenerEnabled(context: Context): Boolean {
            // The secure setting holds the enabled listeners as flattened component names joined
            // by ':'. When it is null, the method returns false without parsing.
            val enabled = Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")
                ?: return false
            val listener = ComponentName(context, MediaNotificationService::class.java)
            // Each entry is turned back into a ComponentName and compared with this app's
            // listener, so both package and class must match. For example, "a/a.B:x/x.Y" splits
            // into two entries, and neither matches. An entry that fails to parse gives null and
            // never equals the listener.
            return enabled.split(":").any { ComponentName.unflattenFromString(it) == listener }
        }
    }
}

// ── Écran permissions ─────────────────────────────────────────────────────────

@Composable
fun PermissionScreen() {
    // This one context is used to start the settings intents, query system services, open
    // preferences and start the service.
    val context = LocalContext.current

    // Permission 1 — Accès aux notifications
    val hasNotif = remember { mutableStateOf(false) }
    // Permission 2 — Overlay
    val hasOverlay = remember { mutableStateOf(false) }
    // Permission 3 — Battery
    val hasBattery = remember { mutableStateOf(false) }

    // Rereads all three permissions together, so a tap on any card's check button updates every
    // card. The remembered flags start false, so every card shows its warning until the first run.
    fun refresh() {
        hasNotif.value = MainActivity.isNotificationListenerEnabled(context)
        hasOverlay.value = Settings.canDrawOverlays(context)
        // getSystemService returns an untyped object, and POWER_SERVICE yields a PowerManager,
        // which this cast relies on.
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        hasBattery.value = pm.isIgnoringBatteryOptimizations(context.packageName)
    }

    // Keyed on Unit, so it runs only when PermissionScreen first enters composition and not on
    // later recompositions.
    LaunchedEffect(Unit) { refresh() }

    // Battery exemption is left out on purpose: it only controls the warning text under the main
    // button and never blocks activation.
    val canActivate = hasNotif.value && hasOverlay.value

    Scaffold { pad ->
        Column(
            modifier = Modifier.fillMaxSize().padding(pad)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(24.dp))
            Text("🎵", fontSize = 48.sp)
            Text("Music Wall", color = MaterialTheme.colorScheme.primary,
                 fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Text("Écran de verrouillage musical",
                 color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            Spacer(Modifier.height(32.dp))

            // ── Permission 1 — Accès aux notifications ────────────────────────
            PermissionCard(
                step        = "1",
                title       = "Accès aux notifications",
                detail      = "Indispensable pour lire le titre, l'artiste et la jaquette de la musique en cours.\n\n→ Ouvre les paramètres, cherche \"Music Wall\" et active l'interrupteur.",
                granted     = hasNotif.value,
                buttonLabel = "Ouvrir Accès aux notifications",
                onClick     = {
                    context.startActivity(
                        Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS).apply {
                            // The settings screen opens as a new task; startActivity requires this
                            // flag whenever the context is not an Activity.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                },
                onCheck     = { refresh() }
            )

            Spacer(Modifier.height(12.dp))

            // ── Permission 2 — Affichage par-dessus les apps ─────────────────
            PermissionCard(
                step        = "2",
                title       = "Affichage par-dessus les apps",
                detail      = "Nécessaire pour que l'écran de verrouillage s'affiche au réveil de l'écran.\n\n→ Ouvre les paramètres et active l'interrupteur pour Music Wall.",
                granted     = hasOverlay.value,
                buttonLabel = "Autoriser l'affichage",
                onClick     = {
                    context.startActivity(
                        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                               "package:${context.packageName}".toUri()).apply {
                            // The "package:" URI points the overlay settings at this app instead
                            // of the full list of apps.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                },
                onCheck     = { refresh() }
            )

            Spacer(Modifier.height(12.dp))

            // ── Permission 3 — Exemption batterie ────────────────────────────
            PermissionCard(
                step        = "3 — recommandé",
                title       = "Désactiver l'optimisation batterie",
                detail      = "Sur Samsung / Xiaomi / Huawei, le système tue le service après quelques minutes.\n\n→ Ouvre les paramètres et choisir \"Pas de restriction\" ou \"Pas optimisée\".",
                granted     = hasBattery.value,
                buttonLabel = "Exempter Music Wall",
                onClick     = {
                    context.startActivity(
                        Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).apply {
                            // This action opens the general battery optimisation list, so the user
                            // still has to find the app there; no package URI is passed.
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                    )
                },
                onCheck     = { refresh() }
            )

            Spacer(Modifier.height(32.dp))

            // ── Bouton principal ──────────────────────────────────────────────
            Button(
                onClick = {
                    val prefs = context.getSharedPreferences(LockScreenService.PREFS, Context.MODE_PRIVATE)
                    prefs.edit { putBoolean(LockScreenService.KEY_LOCKSCREEN_ON, true) }
                    context.startForegroundService(
                        Intent(context, LockScreenService::class.java).apply {
                            // The action string tells the service which command this intent
                            // carries.
                            action = LockScreenService.ACTION_START
                        }
                    )
                },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled  = canActivate,
                shape    = RoundedCornerShape(14.dp)
            ) {
                // The label follows the same canActivate value as the enabled state, so a disabled
                // button always says the permissions are still missing.
                Text(
                    text = if (canActivate) "✓  Activer l'écran de verrouillage"
                           else "Accorde les permissions d'abord",
                    fontSize   = 15.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }

            // Message si batterie non accordée (warning, pas bloquant)
            AnimatedVisibility(visible = canActivate && !hasBattery.value) {
                // Shown only when activation is possible and the battery exemption is missing, for
                // example when notifications and overlay are true but battery is false.
                // AnimatedVisibility fades it in or out when refresh() changes either flag.
                Text(
                    text      = "⚠ Permission batterie recommandée sur ce téléphone",
                    color     = MaterialTheme.colorScheme.tertiary,
                    fontSize  = 11.sp,
                    textAlign = TextAlign.Center,
                    modifier  = Modifier.padding(top = 8.dp)
                )
            }

            // Leaves room under the last item so the scrolled content does not end flush with the
            // bottom edge.
            Spacer(Modifier.height(32.dp))
        }
    }
}

// ── Composable réutilisable pour chaque carte de permission ──────────────────

@Composable
private fun PermissionCard(
    step:        String,
    title:       String,
    detail:      String,
    granted:     Boolean,
    buttonLabel: String,
    onClick:     () -> Unit,
    onCheck:     () -> Unit
) {
    // Every colour in the card switches on granted. The same ARGB literal is used at alpha 0.4 for
    // the border, 0.08 for the fill, and full opacity for the icon tint. When not granted, the
    // card falls back to the theme's outline and surfaceVariant colours.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                1.dp,
                if (granted) Color(0xFF4CAF50).copy(alpha = 0.4f)
                else MaterialTheme.colorScheme.outline.copy(alpha = 0.3f),
                RoundedCornerShape(14.dp)
            ),
        shape  = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (granted) Color(0xFF4CAF50).copy(alpha = 0.08f)
                             else MaterialTheme.colorScheme.surfaceVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon and its tint switch together with granted: a check mark in the literal
                // colour, or a warning in the theme's error colour.
                Icon(
                    imageVector        = if (granted) Icons.Filled.CheckCircle else Icons.Filled.Warning,
                    contentDescription = null,
                    modifier           = Modifier.size(22.dp),
                    tint               = if (granted) Color(0xFF4CAF50)
                                         else MaterialTheme.colorScheme.error
                )
                Spacer(Modifier.width(10.dp))
                // The step string is inserted as given. For example, "3 — recommandé" with its
                // title becomes "Étape 3 — recommandé — Désactiver l'optimisation batterie".
                Text(
                    text       = "Étape $step — $title",
                    fontSize   = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(detail, color = MaterialTheme.colorScheme.onSurfaceVariant,
                 fontSize = 12.sp, lineHeight = 18.sp)
            // Once a permission is granted, the card drops both buttons and keeps only the title
            // and detail. That card's status then changes only through a refresh started from
            // another card or a fresh composition.
            if (!granted) {
                Spacer(Modifier.height(10.dp))
                // onClick only opens the settings page. The flag stays unchanged until onCheck or
                // another refresh runs.
                OutlinedButton(
                    onClick  = onClick,
                    modifier = Modifier.fillMaxWidth(),
                    shape    = RoundedCornerShape(10.dp)
                ) { Text(buttonLabel, fontSize = 13.sp) }
                // Bouton "vérifier" discret sous chaque permission
                TextButton(onClick = onCheck, modifier = Modifier.fillMaxWidth()) {
                    // onCheck calls the shared refresh(), so this button updates all three flags,
                    // not just this card's.
                    Text("Actualiser le statut", fontSize = 11.sp,
                         color = MaterialTheme.colorScheme.primary)
                }
            }
        }
    }
}
