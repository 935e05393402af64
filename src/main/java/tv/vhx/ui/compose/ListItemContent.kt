/*
 * Draws a list item's artwork box. The box fills the width and takes its height from aspectRatio.
 * Each optional part is placed at its own corner or edge, and later children draw over earlier
 * ones.
 */
package tv.vhx.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The artwork area of a list item: the overline at the top, the lock badge, the duration and the
 * watched progress along the bottom edge.
 */
@Composable
fun ListItemContent(
    aspectRatio: Float,
    overline: String?,
    progress: Float,
    locked: Boolean,
    duration: String?,
    modifier: Modifier = Modifier,
) = Box(
    modifier = modifier
        .fillMaxWidth()
        .aspectRatio(aspectRatio)
        .background(MaterialTheme.colorScheme.surfaceVariant),
) {
    // Shown only when given, as one line, cut with an ellipsis if too long.
    overline?.let {
        Text(
            text = it,
            modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
            color = Color.White,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The lock badge sits in the top-end corner, opposite the overline.
    if (locked) Lock(Modifier.align(Alignment.TopEnd).padding(6.dp))
    duration?.let { ItemDuration(it, Modifier.align(Alignment.BottomEnd).padding(6.dp)) }
    // The bar is drawn only above zero. Values above 1 are clamped, so 1.4 draws a full bar.
    if (progress > 0f) {
        LinearProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(3.dp),
        )
    }
}
