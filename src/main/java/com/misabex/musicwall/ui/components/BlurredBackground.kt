package com.misabex.musicwall.ui.components

import android.graphics.Bitmap
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

/**
 * Arrière-plan flouté avec l'illustration de l'album.
 * Android 12+ : vrai blur (RenderEffect) — versions antérieures : image légèrement visible seulement.
 */
@Composable
fun BlurredBackground(bitmap: Bitmap) {
    // Keyed on bitmap, so the conversion reruns only when a different artwork bitmap is passed in.
    val imageBitmap = remember(bitmap) { bitmap.asImageBitmap() }

    // blur relies on RenderEffect, available only from API 31 (S). Below that, no blur is applied
    // and a lower alpha softens the image instead.
    val modifier = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // Android 12+ : flou réel via RenderEffect GPU
        Modifier
            .fillMaxSize()
            .blur(radius = 32.dp)
    } else {
        // Avant Android 12 : alpha réduit pour simuler un effet doux
        Modifier.fillMaxSize()
    }

    // The alpha is 0.55 with blur and 0.25 without, so the sharp artwork is drawn fainter behind
    // the controls.
    Image(
        bitmap       = imageBitmap,
        contentDescription = null,
        modifier     = modifier,
        contentScale = ContentScale.Crop,
        alpha        = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) 0.55f else 0.25f
    )
}
