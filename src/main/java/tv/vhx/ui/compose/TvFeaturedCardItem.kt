/*
 * Draws a wide featured card for a TV category row: a right-aligned thumbnail on black, darkened
 * from the left by a gradient, with title, live status, subtitle and description laid over the
 * left side unless the card is a full takeover. One MutableInteractionSource is shared by the
 * click handler and the focused border, so focus drives the border, and focus changes are also
 * reported to the enclosing CategoryRowScope. Two previews show the card inside a TvCategoryRow
 * with live and video sample data.
 */
package tv.vhx.ui.compose

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.vhx.tv.home.explore.TvPreview
import tv.vhx.tv.home.explore.ui.CategoryRowScope
import tv.vhx.ui.AppTheme

/**
 * A null state draws a plain black card with no text overlay and no gradient, because the
 * placeholder and error painters are both black.
 */
@Composable
fun CategoryRowScope.TvFeaturedCardItem(
    state: CardItemState?,
    aspectRatio: Float,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val interactionSource = remember { MutableInteractionSource() }
    // isFocused is read inside a lambda passed to focusedBorder, so the current focus value is
    // read each time focusedBorder calls the lambda rather than once when it is passed in.
    val isFocused by interactionSource.collectIsFocusedAsState()

    val shape = MaterialTheme.shapes.extraSmall
    // The border comes before clip in the chain, so clip only affects what is drawn after it.
    // indication is null, so clicks and focus show no default highlight and the border is the only
    // focus cue.
    Box(
        modifier = modifier
            .onFocusChanged(this::onItemFocusChanged)
            .focusedBorder(shape, { isFocused })
            .clip(shape)
            .background(Color.Black)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
    ) {
        // CenterEnd pins the thumbnail to the right edge, so any width the image's aspect ratio
        // leaves unused shows the black background on the left.
        Box(modifier = Modifier.align(Alignment.CenterEnd)) {
            AsyncImage(
                model = state?.thumbUrl,
                contentDescription = null,
                placeholder = ColorPainter(Color.Black),
                error = ColorPainter(Color.Black),
                modifier = Modifier
                    .aspectRatio(aspectRatio)
                    .drawWithCache {
                        // The gradient runs from solid black at the left, through 33% black at
                        // mid-width, to clear at the right, so text over the left side stays
                        // readable. A full takeover or a null state gets a transparent brush
                        // instead.
                        val gradient = if (state?.isFullTakeover == false) {
                            Brush.horizontalGradient(
                                listOf(Color.Black, Color.Black.copy(alpha = .33f), Color.Transparent),
                            )
                        } else {
                            SolidColor(Color.Transparent)
                        }

                        // The image is drawn first and the gradient rect on top of it; swapping
                        // these two calls would hide the gradient under the image.
                        onDrawWithContent {
                            drawContent()
                            drawRect(brush = gradient)
                        }
                    },
            )
        }

        AnimatedVisibility(
            visible = state != null && !state.isFullTakeover,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // The null check is repeated because this content stays composed while the exit fade
            // runs, and it also gives a smart cast so the fields below can be read.
            if (state != null) {
                // The text column takes 43% of the width after a 32dp start inset, which keeps it
                // over the dark end of the gradient.
                Column(
                    modifier = Modifier
                        .padding(start = 32.dp)
                        .fillMaxHeight()
                        .fillMaxWidth(.43f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start,
                ) {
                    state.title?.let {
                        Text(
                            text = it,
                            color = Color.White,
                            fontSize = 27.sp,
                            fontWeight = FontWeight.Medium,
                            maxLines = 3,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // Only Live cards show a LiveChip, and it animates whenever the live status
                    // value changes.
                    if (state is CardItemState.Live) {
                        AnimatedContent(
                            targetState = state.state,
                        ) { state -> LiveChip(state) }
                    }
                    state.subtitle?.let {
                        Text(
                            text = it,
                            color = Color.White.copy(alpha = .6f),
                            fontSize = 14.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The spacer appears only when there is a description; the description has no
                    // line limit, so it is cut off with an ellipsis only when the height runs out.
                    state.description?.let {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = it,
                            color = Color.White.copy(alpha = .8f),
                            fontSize = 15.sp,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Uses a 16:3 ratio at 57dp height, which makes each card about 304dp wide.
 */
@TvPreview
@Composable
fun TvFeaturedCardItemLivePreview() {
    AppTheme {
        TvCategoryRow(
            title = "Featured Live",
            items = previewFeaturedLive,
            itemHeight = 57.dp,
            itemContent = {
                TvFeaturedCardItem(
                    state = it,
                    aspectRatio = 16f / 3,
                    onClick = {},
                )
            },
        )
    }
}

@TvPreview
@Composable
fun TvFeaturedCardItemVideoPreview() {
    AppTheme {
        TvCategoryRow(
            title = "Featured Video",
            items = previewFeaturedVideos,
            itemHeight = 57.dp,
            itemContent = {
                TvFeaturedCardItem(
                    state = it,
                    aspectRatio = 16f / 3,
                    onClick = {},
                )
            },
        )
    }
}
