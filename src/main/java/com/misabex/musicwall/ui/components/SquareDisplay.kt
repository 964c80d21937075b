/*
 * Draws the cover with a progress bar and the elapsed and total times under it. Every size comes
 * from one length, which is derived from the space the caller gives. The album-art bitmap is
 * converted once per bitmap instance, while the progress fraction is recomputed from positionMs
 * and the track's duration on each recomposition. Every element below the cover uses the same
 * width, so they line up with the square, and formatTime turns both millisecond values into
 * minute:second labels.
 */
package com.misabex.musicwall.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.misabex.musicwall.data.TrackInfo

/**
 * Pochette carrée, avec sous elle la progression du titre (positionMs sur durationMs).
 *
 * Le carré prend 68 % du côté le plus court, comme le disque ; sans pochette, un carré uni le
 * remplace.
 */
@Composable
fun SquareDisplay(
    trackInfo: TrackInfo,
    positionMs: Long,
    modifier: Modifier = Modifier,
) {
    val albumArt = trackInfo.albumArt
    // The conversion is keyed on the bitmap, so it is redone only when a different bitmap arrives,
    // not on every position update.
    val albumImage = remember(albumArt) { albumArt?.asImageBitmap() }
    // An unknown duration (0) shows an empty bar rather than dividing by zero.
    val progress = if (trackInfo.durationMs > 0) {
        (positionMs.toFloat() / trackInfo.durationMs).coerceIn(0f, 1f)
    } else {
        0f
    }

    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // Both bounds come from the constraints, so the square fits in either orientation; on a
        // 400 x 800 dp area the side is 272 dp.
        val side = minOf(maxWidth, maxHeight) * 0.68f

        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // The image and the placeholder share one modifier, so the square keeps the same size
            // and corners whether or not there is art.
            val cover = Modifier.size(side).clip(RoundedCornerShape(12.dp))
            if (albumImage != null) {
                // Crop fills the whole square and cuts off any overflow, so non-square art keeps
                // its proportions instead of being stretched.
                Image(
                    bitmap = albumImage,
                    contentDescription = "Pochette",
                    modifier = cover,
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(cover.background(MaterialTheme.colorScheme.surfaceVariant))
            }

            Spacer(Modifier.height(16.dp))
            // The lambda reads the fraction computed above: 23_000 ms into a 185_000 ms track
            // gives about 0.124, and a position past the end is held at 1.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.width(side),
                color = MaterialTheme.colorScheme.primary,
                trackColor = Color.White.copy(alpha = 0.2f)
            )
            Spacer(Modifier.height(6.dp))
            // A row of width side with a weighted spacer pushes the total time to the right edge
            // of the bar.
            Row(Modifier.width(side)) {
                Text(formatTime(positionMs), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                Text(formatTime(trackInfo.durationMs), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            }
        }
    }
}

/** 83_000 ms → "1:23". */
private fun formatTime(ms: Long): String {
    // Integer division drops the leftover milliseconds, so 59_999 ms shows as 0:59; minutes never
    // roll over into hours, so 3_700_000 ms gives 61:40.
    val seconds = ms / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}
