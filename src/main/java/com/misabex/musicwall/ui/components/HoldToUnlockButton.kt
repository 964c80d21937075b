/*
 * Draws a round hold-to-act button whose ring fills while a press lasts, and calls one of two
 * callbacks when a full hold is released. A press starts a ticker coroutine that raises the shared
 * progress value. Release cancels the ticker, checks whether progress reached 1, then starts a
 * second coroutine that drains progress back to zero. Progress drives the arc drawn behind the box
 * and the icon choice, while isHolding only feeds the animated halo alpha. The caller owns
 * isUnlocked and decides what each callback changes.
 */
package com.misabex.musicwall.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * With 16 ms ticks, integer division gives 1500 / 16 = 93 whole ticks (the .75 is dropped), so the
 * ring fills after at least 93 × 16 = 1488 ms, since delay waits at least its argument.
 */
private const val HOLD_DURATION_MS = 1500L

/**
 * Bouton central du visualiseur.
 * - Verrouillé : affiche le cadenas, appelle onControlsShown.
 * - Déverrouillé : affiche un cadenas ouvert, appelle onUnlock.
 *
 * Maintenir appuyé 1.5s minimum dans les deux cas.
 */
@Composable
fun HoldToUnlockButton(
    isUnlocked: Boolean,
    onControlsShown: () -> Unit,   // action disponible en mode verrouillé
    onUnlock: () -> Unit,          // action disponible en mode déverrouillé (quitter)
    modifier: Modifier = Modifier
) {
    // Written by both the ticker and the drain coroutine and read while drawing and choosing the
    // icon, so each write causes a redraw or recomposition.
    var progress by remember { mutableFloatStateOf(0f) }
    var isHolding by remember { mutableStateOf(false) }
    // Coroutines launched in this scope are not tied to one press handler, so the drain keeps
    // running after onPress has returned.
    val scope = rememberCoroutineScope()

    val arcColor by animateColorAsState(
        targetValue = when {
            // Green while unlocked, otherwise the theme primary, and the switch between them fades
            // over 400 ms.
            isUnlocked -> Color(0xFF4CAF50)
            else       -> MaterialTheme.colorScheme.primary
        },
        animationSpec = tween(400),
        label = "arc_color"
    )

    // The halo goes from 0.12 to 0.25 alpha while the finger is down, whatever the progress.
    val bgAlpha by animateFloatAsState(
        targetValue = if (isHolding) 0.25f else 0.12f,
        animationSpec = tween(200),
        label = "bg_alpha"
    )

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .size(80.dp)
                .drawBehind {
                    // Both arcs are inset by half the stroke width because a stroke is centred on
                    // its path, which keeps it inside the 80 dp box, and a start angle of -90
                    // places the origin at twelve o'clock.
                    val strokePx = 6.dp.toPx()
                    // Halo de fond
                    drawArc(
                        color      = Color.White.copy(alpha = bgAlpha),
                        startAngle = -90f, sweepAngle = 360f, useCenter = false,
                        topLeft    = Offset(strokePx / 2, strokePx / 2),
                        size       = Size(size.width - strokePx, size.height - strokePx),
                        style      = Stroke(width = strokePx)
                    )
                    // Arc de progression
                    if (progress > 0f) {
                        drawArc(
                            color      = arcColor,
                            startAngle = -90f, sweepAngle = progress * 360f, useCenter = false,
                            topLeft    = Offset(strokePx / 2, strokePx / 2),
                            size       = Size(size.width - strokePx, size.height - strokePx),
                            style      = Stroke(width = strokePx, cap = StrokeCap.Round)
                        )
                    }
                }
                .pointerInput(isUnlocked) {
                    // Keyed on isUnlocked, so gesture detection restarts when the state flips, and
                    // onPress reads the current value instead of the one captured when the block
                    // was first created.
                    detectTapGestures(
                        onPress = {
                            isHolding = true
                            // Ticker manuel : un tick toutes les 16ms pendant 1500ms
                            val tickMs = 16L
                            val totalTicks = HOLD_DURATION_MS / tickMs
                            var tick = 0
                            val job = scope.launch {
                                // Progress climbs as 1/93, 2/93 and so on up to 93/93, which is
                                // exactly 1f, so the >= 1f check after release can succeed.
                                while (tick < totalTicks) {
                                    delay(tickMs)
                                    tick++
                                    progress = tick.toFloat() / totalTicks
                                }
                            }
                            val released = tryAwaitRelease()
                            job.cancel()
                            isHolding = false
                            if (released && progress >= 1f) {
                                // The callback runs on release, not when the arc fills, and only
                                // if the ticker reached 1f before cancel; a release at 92 of 93
                                // ticks does nothing, and neither does a cancelled press.
                                if (isUnlocked) onUnlock() else onControlsShown()
                            }
                            // Reset lent
                            scope.launch {
                                // The drain removes 0.05 every 16 ms, so a full ring empties in 20
                                // ticks (about 320 ms), and a ring released at 0.5 empties in 10.
                                while (progress > 0f) {
                                    delay(tickMs)
                                    progress = maxOf(0f, progress - 0.05f)
                                }
                                progress = 0f
                            }
                        }
                    )
                },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = when {
                    // The note appears as soon as the ticker reaches 1f while the finger is still
                    // down, to show that releasing now will act. It goes away at the first drain
                    // tick, when progress falls below 1.
                    progress >= 1f -> Icons.Filled.MusicNote  // confirmation avant d'agir
                    isUnlocked     -> Icons.Filled.LockOpen   // déverrouillé → quitte au release
                    else           -> Icons.Filled.Lock       // verrouillé → affiche contrôles
                },
                contentDescription = "Maintenir pour déverrouiller",
                modifier = Modifier.size(30.dp),
                tint = Color.White
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // The hint depends only on isUnlocked, not on progress or on whether a press is under way.
        Text(
            text = if (isUnlocked) "Maintenir pour quitter" else "Maintenir pour contrôler",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}
