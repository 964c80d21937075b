package com.misabex.musicwall.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Horloge de l'écran de verrouillage : l'heure, relue chaque seconde tant qu'elle est affichée.
 */
@Composable
fun TimeDisplay(modifier: Modifier = Modifier) {
    // Starts at the current time, so the first frame is correct before the loop runs.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Cancelled with the composition, so the clock only ticks while it is on screen.
    LaunchedEffect(Unit) {
        while (true) {
            now = System.currentTimeMillis()
            // A new minute can appear up to one second late.
            delay(1_000)
        }
    }

    // HH is the 24-hour clock, so a quarter past nine in the evening shows "21:15".
    Text(
        text = SimpleDateFormat("HH:mm", Locale.FRANCE).format(Date(now)),
        modifier = modifier,
        color = Color.White,
        fontSize = 64.sp,
        fontWeight = FontWeight.Light
    )
}
