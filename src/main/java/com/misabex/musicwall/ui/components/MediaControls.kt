/*
 * Lays out three playback buttons in an evenly spaced row and keeps no state of its own. Every
 * click goes to one of the caller's callbacks, and the middle button changes only when the caller
 * passes a new isPlaying. The side buttons take their whole content, icon included, from
 * MediaControlsIcons.
 */
package com.misabex.musicwall.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Précédent / lecture-pause / suivant. The middle button shows pause while playing and play
 * otherwise, and sends the matching command.
 */
@Composable
fun MediaControls(
    isPlaying: Boolean,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    modifier: Modifier = Modifier
) {
    // fillMaxWidth is added to the caller's modifier, so SpaceEvenly has the full width to share
    // among the three buttons.
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The button's content comes from MediaControlsIcons; the white content colour given here
        // is passed down to it through the button's colours.
        IconButton(
            onClick = onPrevious,
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            content = MediaControlsIcons.previousIcon
        )

        // The choice is made at click time from the isPlaying of the latest composition, so the
        // caller must keep that flag current or the opposite command is sent.
        FilledIconButton(
            onClick = { if (isPlaying) onPause() else onPlay() },
            modifier = Modifier.size(64.dp),
            shape = CircleShape,
            colors = IconButtonDefaults.filledIconButtonColors(
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        ) {
            // The content description follows the same flag, so accessibility services and the
            // tests find this button as "Pause" or "Lecture" depending on the state.
            Icon(
                imageVector = if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (isPlaying) "Pause" else "Lecture",
                modifier = Modifier.size(36.dp)
            )
        }

        // Mirrors the previous button, with onNext and the next icon.
        IconButton(
            onClick = onNext,
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
            content = MediaControlsIcons.nextIcon
        )
    }
}
