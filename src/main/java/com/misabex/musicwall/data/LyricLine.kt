package com.misabex.musicwall.data

/**
 * One line of synced lyrics: the position in the track (ms) from which it is sung, and its text.
 */
data class LyricLine(val timeMs: Long, val text: String)
