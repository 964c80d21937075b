/*
 * Wraps composable content in MaterialTheme with one fixed dark color scheme built from the colors
 * in Color.kt.
 */
package com.misabex.musicwall.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each on* color is drawn over its paired role; roles not set here keep the darkColorScheme
 * defaults.
 */
private val DarkColors = darkColorScheme(
    primary = NeonPurple,
    onPrimary = Color.Black,
    secondary = NeonCyan,
    onSecondary = Color.Black,
    background = DarkBg,
    onBackground = Color.White,
    surface = DarkSurface,
    onSurface = Color.White,
    surfaceVariant = Color(0xFF2D2D44),
    onSurfaceVariant = Color(0xFFCAC4D0)
)

@Composable
fun MusicWallTheme(content: @Composable () -> Unit) {
    // Only colorScheme is passed, so typography and shapes stay at MaterialTheme defaults, and no
    // light scheme is chosen.
    MaterialTheme(
        colorScheme = DarkColors,
        content = content
    )
}
