/*
 * Shared opaque ARGB color constants; the neon and dark ones build the dark color scheme in
 * Theme.kt.
 */
package com.misabex.musicwall.ui.theme

import androidx.compose.ui.graphics.Color

val Purple80 = Color(0xFFD0BCFF)
val PurpleGrey = Color(0xFF625B71)
val Pink80 = Color(0xFFEFB8C8)

val NeonPurple = Color(0xFFBB86FC)
val NeonCyan = Color(0xFF03DAC6)
val DarkBg = Color(0xFF0A0A0F)
val DarkSurface = Color(0xFF1A1A2E)
