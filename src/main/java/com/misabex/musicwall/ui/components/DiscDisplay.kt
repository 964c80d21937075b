/*
 * Draws a vinyl disc that spins while the track plays, with the album art as its centre label. An
 * endless 8-second linear transition supplies the angle. While playing, that angle is shown and
 * saved to remembered state. While paused, the saved angle is shown, so the disc stops where it
 * was. The body, grooves, label and centre hole are drawn inside one rotation, and the outer halo
 * is drawn after it without rotation.
 */
package com.misabex.musicwall.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.misabex.musicwall.data.TrackInfo

// 深灰色唱片本体。
private val DiscBody = Color(0xFF1A1A1A)
// 唱片表面的同心槽纹。
private val DiscGroove = Color(0xFF2A2A2A)

/**
 * 旋转的黑胶唱片，以专辑封面作为中心标签。
 *
 * 唱片直径为可用空间较短边的 68%，播放时匀速旋转，暂停时停在当前角度。
 */
@Composable
fun DiscDisplay(
    trackInfo: TrackInfo,
    modifier: Modifier = Modifier,
) {
    // The transition keeps running whether or not the track is playing; isPlaying only decides
    // whether its value is used.
    val transition = rememberInfiniteTransition(label = "disc_spin")
    // Linear easing with Restart gives one full turn every 8 seconds at constant speed, and the
    // jump from 360 back to 0 looks seamless because both are the same angle.
    val baseAngle by transition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 8_000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "disc_angle",
    )
    // 播放时记录当前角度，暂停时保持最后一次播放时的角度。
    var frozenAngle by remember { mutableFloatStateOf(0f) }
    // Copying baseAngle into frozenAngle on every playing recomposition lets the paused branch
    // reuse the last shown angle; if the track has never played, the angle stays 0.
    val angle = if (trackInfo.isPlaying) {
        frozenAngle = baseAngle
        baseAngle
    } else {
        frozenAngle
    }

    val albumArt = trackInfo.albumArt
    // Keyed on the bitmap, so conversion reruns only when a different albumArt object arrives;
    // null art stays null and selects the gradient label.
    val albumImage = remember(albumArt) { albumArt?.asImageBitmap() }

    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // For example, a 400 by 300 dp box gives a disc of 300 × 0.68 = 204 dp, centred by
        // contentAlignment.
        val diameter = minOf(maxWidth, maxHeight) * 0.68f

        Canvas(Modifier.size(diameter)) {
            val radius = size.minDimension / 2f
            val center = Offset(size.width / 2f, size.height / 2f)

            // Only the shapes drawn inside this block turn with the disc; the halo after it stays
            // fixed.
            rotate(angle, pivot = center) {
                // 深灰唱片本体。
                drawCircle(color = DiscBody, radius = radius, center = center)

                // 同心圆槽纹，等距分布在标签外侧。
                for (index in 1..10) {
                    // Groove radii step by 0.045 from 0.545 (index 1) to 0.95 (index 10) of the
                    // disc radius, so they sit outside the 0.52 label and inside the edge.
                    drawCircle(
                        color = DiscGroove,
                        radius = radius * (0.50f + 0.045f * index),
                        center = center,
                        style = Stroke(width = 1.2.dp.toPx()),
                    )
                }

                // 中心标签：裁剪到圆内后铺入封面图，无封面时用径向渐变填充。
                val labelRadius = radius * 0.52f
                // The oval's bounding square is the same square the image is drawn into, so the
                // clip turns the square image into a circle.
                val labelClip = Path().apply {
                    addOval(
                        Rect(
                            center.x - labelRadius,
                            center.y - labelRadius,
                            center.x + labelRadius,
                            center.y + labelRadius,
                        ),
                    )
                }
                clipPath(labelClip) {
                    if (albumImage != null) {
                        // The whole bitmap is scaled into the label square whatever its aspect
                        // ratio, with offset and size truncated to whole pixels.
                        drawImage(
                            image = albumImage,
                            dstOffset = IntOffset(
                                (center.x - labelRadius).toInt(),
                                (center.y - labelRadius).toInt(),
                            ),
                            dstSize = IntSize(
                                (labelRadius * 2f).toInt(),
                                (labelRadius * 2f).toInt(),
                            ),
                        )
                    } else {
                        drawCircle(
                            brush = Brush.radialGradient(
                                colors = listOf(Color(0xFFE53935), Color(0xFF6D1515)),
                                center = center,
                                radius = labelRadius,
                            ),
                            radius = labelRadius,
                            center = center,
                        )
                    }
                }

                // 唱片中心标签圆孔
                drawCircle(
                    color = Color(0xFFDDDDDD),
                    radius = radius * 0.055f,
                    center = center,
                )
                // This dot is drawn after the larger light circle, so it sits on top and forms the
                // dark centre of the hole.
                drawCircle(
                    color = Color(0xFF555555),
                    radius = radius * 0.022f,
                    center = center,
                )
            }

            // 唱片外圈的半透明光环
            drawCircle(
                color = Color(0x44E53935),
                radius = radius + 8.dp.toPx(),
                center = center,
                style = Stroke(width = 5.dp.toPx()),
            )
        }
    }
}
