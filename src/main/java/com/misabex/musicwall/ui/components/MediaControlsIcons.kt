/*
 * Holds two composable lambdas that draw the Material skip-previous and skip-next icons at 28 dp,
 * with French content descriptions for accessibility.
 */
package com.misabex.musicwall.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object MediaControlsIcons {
    /**
     * Marked internal, so only code in the same module can call these lambdas from its own
     * composables.
     */
    internal val previousIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipPrevious, contentDescription = "Précédent", modifier = Modifier.size(28.dp))
    }

    internal val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.SkipNext, contentDescription = "Suivant", modifier = Modifier.size(28.dp))
    }
}
