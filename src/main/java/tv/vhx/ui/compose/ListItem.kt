/*
 * Builds a tile-style list item with Compose: a card holding the artwork area, then a bold
 * one-line title and an optional one-line subtitle below it. ListItem lays these out in a column
 * and passes the artwork arguments (aspect ratio, overline, progress, lock flag, duration)
 * straight to ListItemContent. Lock and ItemDuration are small badges that share the same
 * half-transparent black backdrop with 4dp rounded corners. The previews render the item at the
 * default 16:9 ratio, and at a fixed 140dp width with 9:16 and 1:1 ratios.
 */
package tv.vhx.ui.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.vhx.R

/**
 * Draws the lock drawable over a 50% black rounded backdrop; the caller sizes and places it
 * through modifier.
 */
@Composable
fun Lock(modifier: Modifier = Modifier) =
        Image(
                painter = painterResource(id = R.drawable.ic_badge_lock),
                contentDescription = "",
                modifier = modifier
                    .background(Color.Black.copy(alpha = 0.5f), shape = RoundedCornerShape(4.dp))
        )

/**
 * Shows the duration in white 12sp text on the same backdrop as Lock. Padding comes after
 * background, so the backdrop also covers the 6dp added on each side of the text, and maxLines = 1
 * keeps the badge one line tall.
 */
@Composable
fun ItemDuration(duration: String, modifier: Modifier = Modifier) =
        Text(
                text = duration,
                modifier = modifier
                    .background(Color.Black.copy(alpha = 0.5f), shape = RoundedCornerShape(4.dp))
                    .padding(horizontal = 6.dp),
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 1,
        )

/**
 * The caller's modifier is applied before the 10dp side padding, so a width such as 140dp in the
 * previews leaves 120dp for the card and text. The locked, progress and duration arguments are not
 * used here; they are only forwarded to ListItemContent.
 */
@Composable
fun ListItem(
    title: String,
    locked: Boolean,
    modifier: Modifier = Modifier,
    overline: String? = null,
    subtitle: String? = null,
    aspectRatio: Float = 16f / 9f,
    progress: Float = 0f,
    duration: String? = null,
    onClick: () -> Unit = {}
) = Column(
        modifier = modifier
            .padding(horizontal = 10.dp)
            .padding(bottom = 10.dp)
            // Whole item is clickable, without a ripple of its own
            .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
) {
    // The card has its own clickable with the default indication. A press on the artwork is
    // handled by this inner modifier and shows a ripple, while a press on the text area reaches
    // the column's handler, which shows none.
    ElevatedCard(
            modifier = Modifier.clickable { onClick() },
            shape = RoundedCornerShape(4.dp),
    ) {
        ListItemContent(aspectRatio, overline, progress, locked, duration)
    }
    Spacer(modifier = Modifier.height(8.dp))
    // Explicit fontSize and fontWeight override the size and weight from labelLarge; long titles
    // are cut to one line with an ellipsis.
    Text(
            text = title,
            modifier = Modifier
                .fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.labelLarge,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
    )
    // This 4dp gap is added even when subtitle is null, so in that case the column ends with empty
    // space.
    Spacer(modifier = Modifier.height(4.dp))
    if (subtitle != null) {
        Text(
                text = subtitle,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Unlocked 16:9 item with no duration and zero progress, drawn without a width constraint.
 */
@Preview(device = Devices.TV_720p, showBackground = true)
@Composable
fun DefaultListItemPreview() {
    Surface {
        ListItem(
                title = "Psychopaths",
                locked = false,
                overline = "A Sample Studio Production",
                subtitle = "World famous psychopath, Dr. Sample is getting great results",
        )
    }
}

/**
 * Locked portrait 9:16 item with a duration, fixed to 140dp wide to show a narrow card.
 */
@Preview(device = Devices.TV_720p, showBackground = true)
@Composable
fun VerticalListItemPreview() {
    Surface {
        ListItem(
                title = "Psychopaths",
                overline = "A Sample Studio Production",
                subtitle = "World famous psychopath, Dr. Sample is getting great results",
                locked = true,
                duration = "6:06",
                modifier = Modifier.width(140.dp),
                aspectRatio = 9f / 16f,
        )
    }
}

/**
 * Identical to the portrait preview except that aspectRatio is 1f, so only the card shape differs.
 */
@Preview(device = Devices.TV_720p, showBackground = true)
@Composable
fun SquareListItemPreview() {
    Surface {
        ListItem(
                title = "Psychopaths",
                overline = "A Sample Studio Production",
                subtitle = "World famous psychopath, Dr. Sample is getting great results",
                locked = true,
                duration = "6:06",
                modifier = Modifier.width(140.dp),
                aspectRatio = 1f,
        )
    }
}
