package com.misabex.musicwall.data

import android.graphics.Bitmap

/**
 * What the player's media session is playing. The defaults stand for "no session".
 */
data class TrackInfo(
    val title: String = "Aucun titre",
    val artist: String = "",
    val album: String = "",
    val albumArt: Bitmap? = null,
    val durationMs: Long = 0L,
    val positionMs: Long = 0L,
    val isPlaying: Boolean = false
)
