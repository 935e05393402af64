/*
 * Draws a media seek slider whose track carries a marker at each chapter start and whose thumb,
 * while in use, shows a Tooltip card with the current chapter title and the elapsed time.
 * SegmentedTrackSlider turns the chapters and duration into sorted track fractions once per change
 * of either. Both the thumb and the track read those fractions and the shared interactionSource.
 * The thumb looks up the chapter under the current value, and the track draws the markers. The
 * SliderState is owned by the caller and written on every value change.
 */
package tv.vhx.video.player

import android.text.format.DateUtils
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExperimentalMaterial3ExpressiveApi
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderColors
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.SliderState
import androidx.compose.material3.Text
import androidx.compose.material3.windowsizeclass.ExperimentalMaterial3WindowSizeClassApi
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.material3.windowsizeclass.calculateWindowSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import tv.vhx.extension.ifElse
import tv.vhx.ui.AppTheme

/**
 * Card shown above the slider thumb with the chapter title and the current position.
 */
@OptIn(ExperimentalMaterial3WindowSizeClassApi::class)
@Composable
fun Tooltip(
    thumbnail: String?,
    title: String?,
    subtitle: String?,
    modifier: Modifier = Modifier,
) {
    val cardCornerRadius = 8.dp
    // No activity is available in inspection mode, which is then treated as compact
    val activity = if (!LocalInspectionMode.current) LocalActivity.current else null
    // Window size class needs an activity, so without one the compact sizes below are used.
    val isCompact = activity == null ||
        calculateWindowSizeClass(activity).widthSizeClass == WindowWidthSizeClass.Compact
    // Every size choice in this card (padding, text style, width range) follows the same isCompact
    // flag, so the card scales as one unit between the two layouts.
    val containerPadding = if (isCompact) 4.dp else 8.dp
    val textStyle = if (isCompact) {
        MaterialTheme.typography.labelSmall
    } else {
        MaterialTheme.typography.labelLarge
    }.copy(
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        lineHeight = 1.sp,
    )
    // The width range is chosen by isCompact, so a compact window gets the narrower range of 45 to
    // 150 dp.
    Card(
        modifier = modifier.ifElse(
            isCompact,
            Modifier.widthIn(min = 45.dp, max = 150.dp),
            Modifier.widthIn(min = 90.dp, max = 300.dp),
        ),
        shape = RoundedCornerShape(cardCornerRadius),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
    ) {
        // IntrinsicSize.Max makes the column as wide as its widest line, and each Text then fills
        // that width, so both lines centre on the same axis. Text that would pass the card's
        // maximum width is cut with an ellipsis.
        Column(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(containerPadding)
                .width(IntrinsicSize.Max),
            verticalArrangement = Arrangement.Bottom,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Each line is optional, and a null title or subtitle leaves just the other line in
            // the card.
            if (title != null) {
                Text(
                    text = title,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = textStyle,
                )
            }
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .fillMaxWidth(),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = textStyle,
                )
            }
        }
    }
}

/**
 * Material 3 slider for playback position, with chapter markers on the track and a tooltip above
 * the thumb. The slider value is a fraction of durationMillis, and each chapter timecode is mapped
 * onto that same range.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalMaterial3ExpressiveApi::class)
@Composable
fun SegmentedTrackSlider(
    state: SliderState,
    chapters: List<Chapter>,
    durationMillis: Long,
    markerWidth: Dp,
    modifier: Modifier = Modifier,
    trackHeight: Dp = SegmentedTrackSliderDefaults.trackHeight,
    colors: SliderColors = SegmentedTrackSliderDefaults.colors(),
    enabled: Boolean = true,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    // Both chapters and durationMillis are remember keys, so these fractions are recomputed when
    // the chapter list or the duration changes.
    val snapPoints: List<SegmentedTrackSlider.Segment> = remember(chapters, durationMillis) {
        // The duration is truncated to whole seconds before dividing, so 60 500 ms counts as 60 s.
        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis)
        // Sorting by start fraction is what lets the thumb use indexOfLast to find the chapter
        // containing the value. With 60 s total and a chapter at 30 s, that chapter's fraction is
        // 30 / 60 = 0.5.
        chapters
            .map { chapter ->
                SegmentedTrackSlider.Segment(
                    title = chapter.title,
                    startFraction = chapter.timecodeInSeconds.toFloat() / totalSeconds,
                )
            }
            .sortedBy { it.startFraction }
    }
    // onValueChange writes straight back into the caller's state, so the slider holds no value of
    // its own.
    Slider(
        state = state,
        onValueChange = { state.value = it },
        modifier = modifier,
        enabled = enabled,
        colors = colors,
        interactionSource = interactionSource,
        thumb = { sliderState ->
            val isInteracting by interactionSource.collectIsDraggedAsState()
            val isHovering by interactionSource.collectIsHoveredAsState()
            val isFocused by interactionSource.collectIsFocusedAsState()
            val isPressed by interactionSource.collectIsPressedAsState()
            val isActive = isInteracting || isHovering || isFocused || isPressed
            Box(contentAlignment = Alignment.Center) {
                // The tooltip is shown for drag, hover, focus or press, all read from the same
                // interactionSource the Slider is given.
                if (isActive) {
                    val value = sliderState.value
                    // This takes the last chapter starting at or before the value. With fractions
                    // [0, 0.5] and a value of 0.4 the index is 0, so the title is "Chapter 1". If
                    // no chapter starts that early, the index is -1 and getOrNull gives null.
                    val index = snapPoints.indexOfLast { it.startFraction <= value }
                    val snapPoint = snapPoints.getOrNull(index)
                    val title = snapPoint?.title
                    // Unbounded wrapping lets the card measure wider than the small thumb box, and
                    // the offset lifts it 48 dp above the thumb.
                    val tooltipModifier = Modifier
                        .wrapContentSize(unbounded = true)
                        .offset(y = (-48).dp)
                    // A chapter found under the value gives the title line; otherwise the elapsed
                    // time is used as the title.
                    if (title != null) {
                        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis)
                        // Elapsed time is the whole-second duration scaled by the fraction. For 60
                        // s at 0.4 that is 24 s, formatted as "00:24", so the subtitle reads
                        // "00:24 ( 40% )".
                        val seconds = DateUtils.formatElapsedTime((totalSeconds * value).roundToLong())
                        val percent = value * 100
                        Tooltip(
                            thumbnail = null,
                            title = title,
                            subtitle = "$seconds ( ${percent.roundToInt()}% )",
                            modifier = tooltipModifier,
                        )
                    } else {
                        val totalSeconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis)
                        val seconds = DateUtils.formatElapsedTime((totalSeconds * value).roundToLong())
                        val percent = value * 100
                        Tooltip(
                            thumbnail = null,
                            title = "$seconds",
                            subtitle = "$seconds ( ${percent.roundToInt()}% )",
                            modifier = tooltipModifier,
                        )
                    }
                }
                // The thumb is made transparent while active, so only the tooltip marks the
                // position during interaction. The disabled colour is still passed through.
                SliderDefaults.Thumb(
                    interactionSource = interactionSource,
                    thumbSize = DpSize(
                        width = 2.dp,
                        height = 14.dp,
                    ),
                    colors = SliderDefaults.colors(
                        thumbColor = if (isActive) {
                            Color.Transparent
                        } else {
                            colors.thumbColor
                        },
                        disabledThumbColor = colors.disabledThumbColor,
                    ),
                    enabled = enabled
                )
            }
        },
        track = { sliderState ->
            val isActive by interactionSource.collectIsDraggedAsState()
            val borderWidth = 1.dp
            SliderDefaults.Track(
                sliderState = sliderState,
                colors = colors,
                thumbTrackGapSize = 8.dp,
                trackInsideCornerSize = 0.dp,
                drawStopIndicator = null,
                drawTick = { offset, color ->
                    drawRoundRect(
                        color = color,
                        topLeft = offset - Offset(
                            x = (trackHeight / 2).toPx() + borderWidth.toPx(),
                            y = 0.dp.toPx() + borderWidth.toPx(),
                        ),
                        size = Size(
                            width = markerWidth.toPx(),
                            height = trackHeight.toPx() + borderWidth.toPx() * 2,
                        ),
                        cornerRadius = CornerRadius.Zero,
                    )
                },
                modifier = Modifier
                    .padding(
                        horizontal = when {
                            // Only dragging narrows the side padding, from 12 to 9 dp, so the
                            // track widens slightly while the thumb is dragged. Hover, focus and
                            // press leave it at 12 dp.
                            isActive -> 9.dp
                            else -> 12.dp
                        }
                    )
                    .height(trackHeight + borderWidth * 2)
                    .drawWithContent {
                        // The default track is drawn first so the chapter markers are painted over
                        // it. Because this modifier sits inside the padding, size.width is the
                        // padded track width, and fractions are measured against it.
                        drawContent()
                        // Marks the start of every chapter except one at the very beginning
                        snapPoints.forEach { segment ->
                            if (segment.startFraction > 0f) {
                                // Each marker is centred on its fraction and spans the full track
                                // height including both borders. For a 600 px track, fraction 0.5
                                // and a 16 px marker width, the rect starts at 600 × 0.5 − 8 = 292
                                // px.
                                drawRect(
                                    color = colors.inactiveTickColor,
                                    topLeft = Offset(
                                        x = size.width * segment.startFraction - markerWidth.toPx() / 2,
                                        y = 0f,
                                    ),
                                    size = Size(
                                        width = markerWidth.toPx(),
                                        height = size.height,
                                    ),
                                )
                            }
                        }
                    },
                trackCornerSize = 100.dp,
            )
        },
    )
}

/**
 * Shows a one-minute video with two chapters. The chapter at 0 s draws no marker, and the one at
 * 30 s draws a marker at the middle of the track.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Preview(
    name = "Chapters Seek Bar",
    showBackground = true,
    showSystemUi = false,
    widthDp = 640
)
@Composable
private fun ChaptersSeekBarPreview() = AppTheme {
    // A fresh SliderState starts at the default range start, so the thumb sits at the left with no
    // tooltip until it is interacted with.
    SegmentedTrackSlider(
        state = SliderState(),
        chapters = listOf(
            Chapter(
                chapterId = 123450,
                videoId = 7_654_321,
                title = "Chapter 1",
                timecodeInSeconds = 0,
            ),
            Chapter(
                chapterId = 123451,
                videoId = 7_654_321,
                title = "Chapter 2",
                timecodeInSeconds = 30,
            ),
        ),
        durationMillis = TimeUnit.SECONDS.toMillis(60),
        markerWidth = 16.dp,
    )
}
