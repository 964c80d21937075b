/*
 * Builds the lock-screen UI for the current track from MediaManager.trackInfo, and derives three
 * pieces of local state from it: an optional high-resolution cover, a polled playback position and
 * the lyric lines. Each piece is loaded by a LaunchedEffect keyed on the track fields it depends
 * on, so a track change cancels the old load and starts a new one. The merged trackInfo feeds the
 * shared header, a three-page swipe pager, indicator dots, playback controls and the
 * hold-to-unlock button. TrackMeta renders the title and artist lines above the pager.
 */
package com.misabex.musicwall.ui

import android.graphics.Bitmap
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.misabex.musicwall.data.LyricLine
import com.misabex.musicwall.data.TrackInfo
import com.misabex.musicwall.manager.CoverArtManager
import com.misabex.musicwall.manager.LyricsManager
import com.misabex.musicwall.manager.MediaManager
import com.misabex.musicwall.ui.components.BlurredBackground
import com.misabex.musicwall.ui.components.DiscDisplay
import com.misabex.musicwall.ui.components.HoldToUnlockButton
import com.misabex.musicwall.ui.components.KaraokeDisplay
import com.misabex.musicwall.ui.components.MediaControls
import com.misabex.musicwall.ui.components.SquareDisplay
import com.misabex.musicwall.ui.components.TimeDisplay
import kotlinx.coroutines.delay

@Composable
fun LockScreenContent(
    onUnlock: () -> Unit,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit
) {
    // collectAsState recomposes this function whenever MediaManager emits a new TrackInfo, and
    // every effect below reads its fields.
    val rawTrackInfo by MediaManager.trackInfo.collectAsState()
    var lyrics by remember { mutableStateOf<List<LyricLine>>(emptyList()) }
    // Holds the last polled position. It keeps that value while paused, because polling stops then
    // instead of resetting it.
    var positionMs by remember { mutableLongStateOf(0L) }
    // Starts true and is only ever set back to true here. HoldToUnlockButton gets the current value
    // along with the callback that restores it.
    var showControls by remember { mutableStateOf(true) }
    var hdAlbumArt by remember { mutableStateOf<Bitmap?>(null) }

    // Fetch HD cover art for the current track
    LaunchedEffect(rawTrackInfo.title, rawTrackInfo.artist) {
        // Cleared first so the previous track's HD cover never shows under the new title while the
        // fetch runs, or if the fetch returns null.
        hdAlbumArt = null
        // No fetch is made when the title is the "Aucun titre" placeholder, so the view falls back
        // to the art already in rawTrackInfo.
        if (rawTrackInfo.title != "Aucun titre") {
            hdAlbumArt = CoverArtManager.getHighResCover(
                rawTrackInfo.artist,
                rawTrackInfo.title,
                rawTrackInfo.albumArt
            )
        }
    }

    // Use HD art if available, otherwise the original art
    val trackInfo = if (hdAlbumArt != null) {
        // Only albumArt is swapped; title, artist, playing flag and duration still come straight
        // from MediaManager.
        rawTrackInfo.copy(albumArt = hdAlbumArt)
    } else {
        rawTrackInfo
    }

    // While playing, poll position every 500ms
    LaunchedEffect(rawTrackInfo.isPlaying) {
        // The loop re-reads the playing flag each pass, and the effect restarts whenever that flag
        // changes, so pausing ends polling and resuming starts it again. At 500 ms per step, the
        // shown position can trail the real one by up to half a second.
        while (rawTrackInfo.isPlaying) {
            positionMs = MediaManager.getCurrentPositionMs()
            delay(500)
        }
    }

    // Fetch lyrics for the current track
    LaunchedEffect(rawTrackInfo.title, rawTrackInfo.artist) {
        // Reset before fetching so the last track's lyrics are not synced against the new track's
        // position.
        lyrics = emptyList()
        // Lyrics need both a real title and a non-blank artist. The track duration is passed to
        // the lookup along with them.
        if (rawTrackInfo.title != "Aucun titre" && rawTrackInfo.artist.isNotBlank()) {
            lyrics = LyricsManager.getLyrics(
                artist = rawTrackInfo.artist,
                title = rawTrackInfo.title,
                durationMs = rawTrackInfo.durationMs
            )
        }
    }

    // ── Three-screen pager state ─────────────────────────────────────
    // Page 0 = Disc (vinyl), Page 1 = Square (cover art), Page 2 = Karaoke (lyrics)
    val pagerState = rememberPagerState(pageCount = { 3 })

    // Children draw in order: the blurred cover, then the dark overlay over it, then the content
    // column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF08080F))
    ) {
        // Blurred album art background (uses trackInfo with HD art)
        trackInfo.albumArt?.let { art ->
            BlurredBackground(bitmap = art)
        }

        // Dark overlay for readability
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xBB000000))
        )

        // The pager takes weight 1f, so it gets whatever height remains after the clock, metadata,
        // dots, controls, spacer and unlock button are measured.
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // ── Clock ────────────────────────────────────────────
            TimeDisplay(
                modifier = Modifier.padding(top = 48.dp, bottom = 6.dp)
            )

            // Track title + artist metadata
            TrackMeta(
                info = trackInfo,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp)
            )

            // ── Swipe pager (disc / square / karaoke) ────────────
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
            ) { page ->
                when (page) {
                    0 -> DiscDisplay(
                        trackInfo = trackInfo,
                        modifier = Modifier.fillMaxSize()
                    )

                    // The square and karaoke pages receive positionMs, so they recompose at most
                    // every 500 ms while playing. The disc page receives only trackInfo.
                    1 -> SquareDisplay(
                        trackInfo = trackInfo,
                        positionMs = positionMs,
                        modifier = Modifier.fillMaxSize()
                    )

                    2 -> KaraokeDisplay(
                        trackInfo = trackInfo,
                        lyrics = lyrics,
                        positionMs = positionMs,
                        modifier = Modifier.fillMaxSize()
                    )
                }
            }

            // Page indicator dots
            Row(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // pageCount is 3, so three dots are drawn. With currentPage 1, the sizes are 6, 10
                // and 6 dp, and only the middle dot uses the theme's primary color.
                repeat(pagerState.pageCount) { index ->
                    val isActive = pagerState.currentPage == index
                    val dotSize = if (isActive) 10.dp else 6.dp
                    Box(
                        modifier = Modifier
                            .size(dotSize)
                            .clip(CircleShape)
                            .background(
                                if (isActive) MaterialTheme.colorScheme.primary
                                else Color.White.copy(alpha = 0.35f)
                            )
                    )
                }
            }

            // Media playback controls (animated)
            AnimatedVisibility(
                visible = showControls,
                enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
                exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
            ) {
                // isPlaying comes from the merged trackInfo, so the play/pause state follows
                // MediaManager rather than any local flag.
                MediaControls(
                    isPlaying = trackInfo.isPlaying,
                    onPlay = onPlay,
                    onPause = onPause,
                    onNext = onNext,
                    onPrevious = onPrevious,
                    modifier = Modifier.padding(horizontal = 32.dp)
                )
            }

            // A fixed gap between the controls and the unlock button. It stays in the layout even
            // while the controls are hidden.
            Spacer(Modifier.height(12.dp))

            // Hold-to-unlock
            HoldToUnlockButton(
                showControls,
                { showControls = true },
                onUnlock,
                modifier = Modifier.padding(bottom = 48.dp)
            )
        }
    }
}

/**
 * The title is always shown on a single line. The artist line is left out entirely when blank
 * rather than leaving an empty row.
 */
@Composable
private fun TrackMeta(info: TrackInfo, modifier: Modifier = Modifier) {
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = info.title,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1
        )
        if (info.artist.isNotBlank()) {
            Text(
                text = info.artist,
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 14.sp,
                maxLines = 1
            )
        }
    }
}
