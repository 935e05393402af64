package tv.vhx.video.player

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Pieces of the chapter slider: a chapter's title and where it starts, as a fraction of the video. */
object SegmentedTrackSlider {
    data class Segment(val title: String, val startFraction: Float)
}

object SegmentedTrackSliderDefaults {
    val trackHeight = 4.dp

    /** Played part in the theme's primary colour, the rest and the chapter markers in greys. */
    @Composable
    fun colors(): SliderColors = SliderDefaults.colors(
        thumbColor = MaterialTheme.colorScheme.primary,
        activeTrackColor = MaterialTheme.colorScheme.primary,
        inactiveTrackColor = Color.White.copy(alpha = 0.3f),
        inactiveTickColor = Color.Black,
    )
}
