/*
 * Shows synced lyrics as a centred, scrolling list driven by the playback position the caller
 * passes in. On each recomposition the current line is worked out again from positionMs. A keyed
 * effect scrolls the list whenever that index changes, and each row animates its colour toward its
 * role: current, already sung or still to come. With no lyrics, only a message is shown, and its
 * wording depends on whether TrackInfo still holds its default title.
 */
package com.misabex.musicwall.ui.components

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.misabex.musicwall.data.LyricLine
import com.misabex.musicwall.data.TrackInfo

/**
 * Paroles synchronisées : la ligne en cours (la dernière dont le temps est atteint) est mise en
 * avant et gardée au centre ; sans paroles, un court message.
 */
@Composable
fun KaraokeDisplay(
    trackInfo: TrackInfo,
    lyrics: List<LyricLine>,
    positionMs: Long,
    modifier: Modifier = Modifier,
) {
    // An empty list covers two cases, no track at all and a track without synced lyrics; the title
    // check below tells them apart by comparing with TrackInfo's default title.
    if (lyrics.isEmpty()) {
        Box(modifier.padding(horizontal = 32.dp), contentAlignment = Alignment.Center) {
            Text(
                text = if (trackInfo.title == "Aucun titre") "Aucune musique en cours"
                       else "Pas de paroles synchronisées pour ce titre",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 15.sp,
                textAlign = TextAlign.Center
            )
        }
        // Returning here means the list, its scroll state and the scroll effect are not composed
        // while there are no lyrics.
        return
    }

    // -1 before the first line's time, so no line is highlighted during the intro.
    val current = lyrics.indexOfLast { it.timeMs <= positionMs }
    // The scroll state survives recompositions, so position updates move the list only through the
    // effect below.
    val listState = rememberLazyListState()
    // The effect is keyed on the index, so a scroll starts only when the current line changes, not
    // on every position tick, and a new key cancels a scroll still running. Example: with current
    // at 5, the list scrolls to item 3, which leaves two earlier lines above it.
    LaunchedEffect(current) {
        // Scrolls so the current line sits about a third down the page.
        if (current >= 0) listState.animateScrollToItem(maxOf(0, current - 2))
    }

    LazyColumn(
        state = listState,
        modifier = modifier,
        contentPadding = PaddingValues(horizontal = 28.dp, vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Each row's index is compared with current to pick its role; while current is -1, every
        // row falls into the still-to-come branch.
        itemsIndexed(lyrics) { index, line ->
            val isCurrent = index == current
            // The colour is animated, so a line fades in as it becomes current and fades again
            // once it has passed.
            val color by animateColorAsState(
                targetValue = when {
                    isCurrent       -> MaterialTheme.colorScheme.primary
                    // Lines already sung (alpha 0.35) are dimmer than the lines still to come
                    // (alpha 0.6).
                    index < current -> Color.White.copy(alpha = 0.35f)
                    else            -> Color.White.copy(alpha = 0.6f)
                },
                label = "lyric_color"
            )
            // Only the current row is larger and bold, and its semantics mark it as selected; the
            // tests use that flag to find the highlighted line.
            Text(
                text = line.text,
                color = color,
                fontSize = if (isCurrent) 22.sp else 17.sp,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp)
                    .semantics { selected = isCurrent }
            )
        }
    }
}
