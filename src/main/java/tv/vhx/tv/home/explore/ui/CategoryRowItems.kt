/*
 * Draws the cards of an explore category row. Both public cards wrap RowCard, which gives each
 * card the same dark grey body, a border in the given colour when focused, and the FocusRequester
 * that lets the row move focus onto it. CategoryRowItem shows the item's cropped picture with a
 * title strip, and CategoryRowViewAllItem shows a centred "View all" label.
 */
package tv.vhx.tv.home.explore.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.api.models.collection.ThumbnailType

/** A card of a category row: the item's picture with its title over the bottom, outlined in [focusColor] when focused. */
@Composable
fun CategoryRowItem(
    imageUrl: String,
    title: String,
    format: ThumbnailType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusColor: Color,
    contentPadding: PaddingValues,
    requester: FocusRequester,
    size: DpSize,
) {
    // The box fixes the card to the size the row layout gives, and the picture and title are
    // stacked inside it.
    RowCard(onClick, modifier, requester, focusColor) {
        Box(Modifier.size(size)) {
            // An empty URL is passed as null rather than as a blank string. The error painter
            // matches the placeholder, so a missing picture looks the same as one still loading.
            AsyncImage(
                model = imageUrl.ifEmpty { null },
                contentDescription = null,
                placeholder = ColorPainter(Color.DarkGray),
                error = ColorPainter(Color.DarkGray),
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize(),
            )
            // Featured vertical cards carry no title strip; every other format shows a single
            // ellipsized line.
            if (format != ThumbnailType.VERTICAL_FEATURED) {
                // The strip darkens from clear to 70% black toward the bottom, keeping the white
                // title readable on light pictures.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = .7f))))
                        .padding(contentPadding),
                )
            }
        }
    }
}

/** The card after a row's first items that opens all of them. */
@Composable
fun CategoryRowViewAllItem(
    onViewAllClick: () -> Unit,
    modifier: Modifier = Modifier,
    requester: FocusRequester,
    focusColor: Color,
    contentPadding: PaddingValues,
) {
    RowCard(onViewAllClick, modifier, requester, focusColor) {
        // Fills whatever size the caller's modifier gives, so it matches the row's cards only when
        // that modifier sets their size.
        Box(Modifier.fillMaxSize().padding(contentPadding), contentAlignment = Alignment.Center) {
            Text(text = stringResource(R.string.tv_explore_view_all), color = Color.White, fontSize = 16.sp)
        }
    }
}

@Composable
private fun RowCard(onClick: () -> Unit, modifier: Modifier, requester: FocusRequester, focusColor: Color, content: @Composable () -> Unit) {
    // The border is set only for the focused state, 3 dp wide in focusColor. The requester is
    // chained after the caller's modifier.
    Card(
        onClick = onClick,
        modifier = modifier.focusRequester(requester),
        colors = CardDefaults.colors(containerColor = Color.DarkGray),
        border = CardDefaults.border(focusedBorder = Border(BorderStroke(3.dp, focusColor))),
    ) { content() }
}
