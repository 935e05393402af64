/*
 * Renders a full-screen release-date panel with a Notify/Cancel button and a Back button over a
 * darkened, blurred image. The screen composable creates both FocusRequesters and hands them to
 * the two buttons crosswise, so Down on the primary button reaches the secondary and Up on the
 * secondary comes back. Colors are computed once in the parent and passed down. Each button tracks
 * its own focus to tint its label and icon. The screen holds no subscription state: the caller
 * supplies `isSubscribed` and the callbacks, and the flag picks the primary label, the bell icon
 * and the hint.
 */
package tv.vhx.tv.details.compose

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Button
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

/**
 * UnfocusedButtonBg is both the unfocused container color and the input to the contrast
 * calculation for unfocused labels, so changing it also changes the label color.
 */
private val AvailableFromColor = Color(0xFFA3A3A3)
private val NotifiedHintColor = Color(0xFFE2E8F0)
private val UnfocusedButtonBg = Color(0xFF515151)
/**
 * 0xCC alpha is 204/255, about 80% opaque black drawn over the backdrop.
 */
private val ScrimColor = Color(0xCC000000)

/**
 * Full-screen "Coming Soon" panel for the TV detail screen: heading lines on top,
 * primary action in the middle, secondary nav at the bottom.
 *
 * - Blurred poster backdrop with a scrim for legibility.
 * - Optional "You'll Be Notified" hint below the secondary button when subscribed.
 * - Focus is captured on the primary button on first paint; D-pad Up/Down routes
 *   between primary and secondary explicitly.
 * - Both buttons take their focused container color from `Branded.focusColor`.
 */
@Composable
fun TvComingSoonScreen(
    imageUrl: String?,
    formattedReleaseDate: String,
    isSubscribed: Boolean,
    onToggleNotify: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both requesters are remembered here so they survive recomposition and can each be given to
    // the other button for Up/Down routing.
    val primaryFocusRequester = remember { FocusRequester() }
    val backFocusRequester = remember { FocusRequester() }

    // Button palette:
    // - Unfocused bg is a fixed gray (#515151); unfocused text adapts via
    //   ThemeManager.getContrastedColor so it stays legible.
    // - Focused bg is the brand `focusColor`; focused text adapts the same way.
    val unfocusedContentColor = Color(ThemeManager.getContrastedColor(UnfocusedButtonBg.toArgb()))
    // The focused label color is derived from this brand color. A dark brand color gives a light
    // label and a light one gives a dark label.
    val focusColor = colorResource(id = Branded.focusColor)
    val focusedContentColor = Color(ThemeManager.getContrastedColor(focusColor.toArgb()))

    // Autofocus the primary button so D-pad lands on Notify/Cancel on first paint.
    LaunchedEffect(Unit) {
        // This runs once when the screen enters composition, not on later recompositions, so
        // toggling `isSubscribed` does not move focus again. runCatching swallows the exception
        // requestFocus throws when the requester is not yet attached to a node. A failed autofocus
        // then leaves focus wherever the system places it instead of crashing.
        runCatching { primaryFocusRequester.requestFocus() }
    }

    // Box children draw in declaration order: image, then scrim, then content. Reordering them
    // would hide the text or the scrim.
    Box(
        modifier = modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The backdrop image is skipped in preview/inspection mode.
        val isInPreview = LocalInspectionMode.current
        // With a null or blank URL no image is drawn, and the black background shows beneath the
        // scrim.
        if (!isInPreview && !imageUrl.isNullOrBlank()) {
            // The black placeholder and error painters make a loading or failed image look the
            // same as no image.
            AsyncImage(
                model = imageUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(28.dp),
                placeholder = ColorPainter(Color.Black),
                error = ColorPainter(Color.Black),
                contentScale = ContentScale.Crop,
            )
        }
        Box(modifier = Modifier.fillMaxSize().background(ScrimColor))

        // spacedBy adds 16dp around the Spacer as well as between the other children. The
        // date-to-button gap is therefore 16 + 16 + 16 = 48dp, while the other gaps are 16dp.
        Column(
            modifier = Modifier.align(Alignment.Center).padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.video_detail_coming_soon_available_from_text),
                color = AvailableFromColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
            // The date string is shown exactly as the caller formatted it.
            Text(
                text = formattedReleaseDate,
                color = Color.White,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // Visual separation between the date block and the buttons.
            Spacer(modifier = Modifier.height(16.dp))
            // The same `onToggleNotify` callback fires in both states; deciding whether to
            // subscribe or cancel is left to the caller.
            TvComingSoonPrimaryButton(
                isSubscribed = isSubscribed,
                onClick = onToggleNotify,
                focusRequester = primaryFocusRequester,
                downFocusRequester = backFocusRequester,
                unfocusedContentColor = unfocusedContentColor,
                focusedContainerColor = focusColor,
                focusedContentColor = focusedContentColor,
            )
            TvComingSoonSecondaryButton(
                onClick = onBack,
                focusRequester = backFocusRequester,
                upFocusRequester = primaryFocusRequester,
                unfocusedContentColor = unfocusedContentColor,
                focusedContainerColor = focusColor,
                focusedContentColor = focusedContentColor,
            )
            // Because the Column is centered, showing this hint shifts the whole block up by half
            // of the hint's height plus spacing.
            if (isSubscribed) {
                Text(
                    text = stringResource(R.string.video_detail_coming_soon_youll_be_notified_text),
                    color = NotifiedHintColor,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Normal,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * The label, and whether the bell icon appears, follow `isSubscribed`. Focus styling comes from
 * the colors passed in by the parent.
 */
@Composable
private fun TvComingSoonPrimaryButton(
    isSubscribed: Boolean,
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    unfocusedContentColor: Color,
    focusedContainerColor: Color,
    focusedContentColor: Color,
) {
    val buttonLabel = stringResource(
        if (isSubscribed) R.string.video_detail_coming_soon_cancel_button
        else R.string.video_detail_coming_soon_notify_button
    )
    // This source is passed to the Button so `isFocused` reflects this button's own focus. The
    // Icon and Text set explicit colors that override the Button's content color, so they need
    // this state to switch on focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val contentColor = if (isFocused) focusedContentColor else unfocusedContentColor

    Button(
        onClick = onClick,
        modifier = Modifier
            .width(280.dp)
            .height(48.dp)
            .focusRequester(focusRequester)
            .focusProperties { down = downFocusRequester },
        scale = ButtonDefaults.scale(focusedScale = 1.05f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        colors = ButtonDefaults.colors(
            containerColor = UnfocusedButtonBg,
            contentColor = unfocusedContentColor,
            focusedContainerColor = focusedContainerColor,
            focusedContentColor = focusedContentColor,
        ),
        border = ButtonDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Color.White),
            ),
        ),
        interactionSource = interactionSource,
    ) {
        // The full-size Box centers the icon-and-label Row inside the fixed 280x48dp button.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (!isSubscribed) {
                    // Notification bell glyph, only shown on the un-subscribed state
                    // where tapping means "notify me" — while subscribed we show a
                    // plain "Cancel" label.
                    Icon(
                        painter = painterResource(
                            id = R.drawable.ic_notification_bell,
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(20.dp),
                        tint = contentColor,
                    )
                    // This spacer exists only alongside the icon, so the Cancel label has no
                    // leading gap.
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = buttonLabel,
                    color = contentColor,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Matches the primary button's size, shape, scale, colors and border. Only Up is overridden here,
 * pointing back to the primary button.
 */
@Composable
private fun TvComingSoonSecondaryButton(
    onClick: () -> Unit,
    focusRequester: FocusRequester,
    upFocusRequester: FocusRequester,
    unfocusedContentColor: Color,
    focusedContainerColor: Color,
    focusedContentColor: Color,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    val contentColor = if (isFocused) focusedContentColor else unfocusedContentColor

    Button(
        onClick = onClick,
        modifier = Modifier
            .width(280.dp)
            .height(48.dp)
            .focusRequester(focusRequester)
            .focusProperties { up = upFocusRequester },
        scale = ButtonDefaults.scale(focusedScale = 1.05f),
        shape = ButtonDefaults.shape(shape = RoundedCornerShape(12.dp)),
        colors = ButtonDefaults.colors(
            containerColor = UnfocusedButtonBg,
            contentColor = unfocusedContentColor,
            focusedContainerColor = focusedContainerColor,
            focusedContentColor = focusedContentColor,
        ),
        border = ButtonDefaults.border(
            focusedBorder = Border(
                border = BorderStroke(2.dp, Color.White),
            ),
        ),
        interactionSource = interactionSource,
    ) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The label is fixed and never depends on subscription state.
            Text(
                text = stringResource(R.string.general_back_button),
                color = contentColor,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
