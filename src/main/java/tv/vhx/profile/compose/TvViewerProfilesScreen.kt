/*
 * Renders a TV profile picker: a centered headline above one row of avatar cards, where each card
 * grows on focus and shows an edit button beneath it, plus an optional add-profile card at the
 * end. TvViewerProfilesScreen decides which card takes initial focus and which cards are dimmed,
 * then passes those decisions down as modifiers and flags. TvProfileItem and TvAddProfileItem
 * supply only the card contents and delegate layout, focus tracking and dimming to
 * TvProfileCardItem, which shares one MutableInteractionSource per card between the Card and its
 * surrounding layout. The edit button tracks its own focus separately, so it stays visible after
 * focus moves onto it from the card.
 */
package tv.vhx.profile.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.tv.home.explore.TvPreview
import tv.vhx.ui.TvAppTheme

/**
 * Resting card size; the focused size further down also fixes the slot width, so a card growing on
 * focus doesn't push its neighbours.
 */
private val TvProfileAvatarSize = TvProfileDefaults.AvatarSize

private val TvProfileAvatarFocusedSize = TvProfileDefaults.AvatarFocusedSize

private val TvProfileCornerRadius = TvProfileDefaults.AvatarCornerRadius

/**
 * Sample profiles for the previews; the second sets isKidMode so the kid badge renders, and the
 * full preview repeats the list four times, which yields duplicate ids.
 */
internal val tvMockProfiles = listOf(
    ViewerProfile(
        id = "1",
        name = "User Profile",
        avatarUrl = "mock://avatar1",
    ),
    ViewerProfile(
        id = "2",
        name = "Kids",
        avatarUrl = "mock://avatar2",
        isKidMode = true,
    ),
)

/**
 * TV viewer profiles screen: a centered headline above a row of profile cards,
 * optionally followed by an add-profile card.
 *
 * Focus: the selected profile, or the first profile when none matches, receives
 * initial focus through a [FocusRequester]; the request is repeated when [restartKey]
 * changes. With [dimUnselected], every card except the selected profile is dimmed
 * while it isn't focused.
 */
@Composable
fun TvViewerProfilesScreen(
    profiles: List<ViewerProfile>,
    showAddProfile: Boolean,
    onProfileClick: (ViewerProfile) -> Unit,
    onProfileEditClick: (ViewerProfile) -> Unit,
    onAddProfileClick: () -> Unit,
    modifier: Modifier = Modifier,
    selectedProfileId: String? = null,
    dimUnselected: Boolean = false,
    restartKey: Int = 0,
) {
    // Matches selectedProfileId first and falls back to the first profile: with ids "1" and "2",
    // selected "2" gives "2", selected "7" or null gives "1", and an empty list gives null.
    val firstFocusProfileId = remember(selectedProfileId, profiles) {
        profiles.firstOrNull { it.id == selectedProfileId }?.id
            ?: profiles.firstOrNull()?.id
    }
    // Attached in the loop below only to cards whose id equals firstFocusProfileId.
    val focusRequester = remember { FocusRequester() }

    // Re-runs when the target id changes or when the caller changes restartKey to ask for focus
    // again; it is skipped for an empty list, and runCatching keeps a failing focus request from
    // escaping the effect.
    LaunchedEffect(firstFocusProfileId, restartKey) {
        if (firstFocusProfileId != null) {
            runCatching { focusRequester.requestFocus() }
        }
    }

    // Fills the screen with the theme background; the Column inside is centered rather than using
    // the TopStart content alignment.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.align(Alignment.Center),
            verticalArrangement = Arrangement.spacedBy(30.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.profile_selection_whos_watching_text),
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 36.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
                lineHeight = 40.sp,
            )

            // Cards sit 28dp apart and are top-aligned, so the edit buttons under profile cards
            // line up.
            Row(
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only an exact selectedProfileId match stays undimmed, so the fallback first card
                // is dimmed like the rest; for example, with dimUnselected and selected "2", card
                // "1" drops to half opacity until it is focused, while a null selection dims every
                // card that is not focused.
                profiles.forEach { profile ->
                    val correspondsToRecoveryFallback = profile.id == selectedProfileId
                    TvProfileItem(
                        profile = profile,
                        onClick = { onProfileClick(profile) },
                        onEditClick = { onProfileEditClick(profile) },
                        dimmed = dimUnselected && !correspondsToRecoveryFallback,
                        cardModifier = if (profile.id == firstFocusProfileId) {
                            // Only the initial-focus card carries the requester, which the
                            // LaunchedEffect above targets.
                            Modifier.focusRequester(focusRequester)
                        } else {
                            Modifier
                        },
                    )
                }
                // The add card never matches a selected profile, so it is dimmed whenever
                // dimUnselected is set.
                if (showAddProfile) {
                    TvAddProfileItem(
                        onClick = onAddProfileClick,
                        dimmed = dimUnselected,
                    )
                }
            }
        }
    }
}

/**
 * Shared card with a label below it, used by profile and add-profile items.
 * The card grows while focused inside a fixed-size slot; dimming applies only
 * while the card is not focused.
 *
 * [trailing] is rendered below the label only when non-null.
 */
@Composable
private fun TvProfileCardItem(
    onClick: () -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    dimmed: Boolean = false,
    trailing: @Composable ((isFocused: Boolean) -> Unit)? = null,
    cardContent: @Composable () -> Unit,
) {
    // Passed to the Card below so its focus state drives the size animation, dimming and the
    // trailing content here.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    // Animates between the two sizes whenever focus enters or leaves the card.
    val avatarSize by animateDpAsState(
        targetValue = if (isFocused) TvProfileAvatarFocusedSize else TvProfileAvatarSize,
        label = "tvProfileCardAvatarSize",
    )

    // The alpha covers the whole column (card, label and trailing content) and lifts as soon as
    // the card gains focus; the width stays at the focused size so the label area doesn't move
    // while the card animates.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
        modifier = modifier
            .then(if (dimmed && !isFocused) Modifier.alpha(0.5f) else Modifier)
            .width(TvProfileAvatarFocusedSize),
    ) {
        // A fixed slot at the focused size; the centered card grows inside it without shifting the
        // label below.
        Box(
            modifier = Modifier.size(TvProfileAvatarFocusedSize),
            contentAlignment = Alignment.Center,
        ) {
            val shape = RoundedCornerShape(TvProfileCornerRadius)
            // cardModifier goes first so a caller's focusRequester or focusProperties attach to
            // the Card itself; on focus the Card also scales by 1.05 on top of the size animation
            // and shows a 3dp white border.
            Card(
                onClick = onClick,
                modifier = cardModifier.size(avatarSize),
                shape = CardDefaults.shape(shape = shape),
                scale = CardDefaults.scale(focusedScale = 1.05f),
                border = CardDefaults.border(
                    focusedBorder = Border(border = BorderStroke(3.dp, Color.White)),
                ),
                interactionSource = interactionSource,
            ) {
                cardContent()
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // One line with an ellipsis keeps long names within the slot width.
        Text(
            text = label,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )

        // Trailing content sits 22dp below the label and gets the card's focus state, which the
        // profile item uses to show its edit button.
        trailing?.let { trailingContent ->
            Spacer(modifier = Modifier.height(22.dp))
            trailingContent(isFocused)
        }
    }
}

/**
 * Profile item with optional dimming and configurable card focus-request modifier.
 * Dimming is controlled by the parent composable.
 */
@Composable
internal fun TvProfileItem(
    profile: ViewerProfile,
    onClick: () -> Unit,
    onEditClick: () -> Unit,
    modifier: Modifier = Modifier,
    cardModifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    TvProfileCardItem(
        onClick = onClick,
        label = profile.name,
        modifier = modifier,
        dimmed = dimmed,
        cardModifier = cardModifier,
        cardContent = {
            Box(contentAlignment = Alignment.TopStart) {
                // In inspection mode a plain box stands in for the avatar, so previews don't try
                // to load an image.
                if (LocalInspectionMode.current) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.surfaceVariant),
                    )
                } else {
                    // The same painter serves loading and error, so a failed load looks like an
                    // empty avatar.
                    val placeholder = ColorPainter(MaterialTheme.colorScheme.surfaceVariant)
                    AsyncImage(
                        model = profile.avatarUrl,
                        contentDescription = profile.name,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        placeholder = placeholder,
                        error = placeholder,
                    )
                }
                // Badges sit in the bottom-right corner with a 4dp inset; the lock badge comes
                // first, so it is on the left when both show.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(4.dp),
                ) {
                    if (profile.isLocked) {
                        ProfileBadge {
                            // The lock glyph is 20dp inside the 32dp badge, while the kid glyph
                            // below fills the badge at 32dp.
                            Icon(
                                painter = painterResource(R.drawable.ic_tv_profile_lock),
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                    if (profile.isKidMode) {
                        ProfileBadge {
                            Icon(
                                painter = painterResource(R.drawable.ic_tv_profile_kid),
                                contentDescription = null,
                                tint = Color.White,
                                modifier = Modifier.size(32.dp),
                            )
                        }
                    }
                }
            }
        },
        trailing = { isFocused ->
            TvEditButton(isVisible = isFocused, onClick = onEditClick)
        },
    )
}

/**
 * Edit button below a profile card. It is visible while the card or the button
 * itself is focused; focus cannot leave it to the left, right or down, and the
 * center or Enter key activates it.
 */
@Composable
private fun TvEditButton(
    isVisible: Boolean,
    onClick: () -> Unit,
) {
    // The button keeps its own focus state because moving down onto it takes focus off the card,
    // which turns isVisible false; isButtonFocused keeps it shown.
    val interactionSource = remember { MutableInteractionSource() }
    val isButtonFocused by interactionSource.collectIsFocusedAsState()
    // Fades to 0 when neither the card nor the button is focused; the box keeps its size and
    // focusability, so the column height stays the same.
    val alpha by animateFloatAsState(
        targetValue = if (isVisible || isButtonFocused) 1f else 0f,
        label = "editAlpha",
    )

    // Clip and background come before the padding, so the focus highlight covers the padded area
    // around the 36dp box; alpha comes last and fades only the inner area.
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .background(
                if (isButtonFocused) {
                    MaterialTheme.colorScheme.surfaceVariant
                } else {
                    Color.Transparent
                },
            )
            .focusProperties {
                // Cancel blocks those moves, so focus can leave the button only upward, back
                // toward its card.
                down = FocusRequester.Cancel
                left = FocusRequester.Cancel
                right = FocusRequester.Cancel
            }
            .focusable(interactionSource = interactionSource)
            .onKeyEvent { event ->
                if (event.key == Key.DirectionCenter || event.key == Key.Enter) {
                    // Both key-down and key-up of center or Enter are consumed so they don't reach
                    // other handlers, but onClick runs only on key-up, once per press; other keys
                    // return false and pass on.
                    if (event.type == KeyEventType.KeyUp) onClick()
                    true
                } else {
                    false
                }
            }
            .padding(6.dp)
            .size(36.dp)
            .alpha(alpha),
    ) {
        // The tint switches with the button's own focus state, matching the background highlight.
        Icon(
            painter = painterResource(R.drawable.ic_tv_edit_user_profile),
            contentDescription = null,
            modifier = Modifier.size(27.dp),
            tint = if (isButtonFocused) {
                MaterialTheme.colorScheme.onSurface
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            },
        )
    }
}

/**
 * 32dp rounded square with a fixed background color behind a badge icon, used for the lock and kid
 * badges.
 */
@Composable
private fun ProfileBadge(content: @Composable () -> Unit) {
    Box(
        contentAlignment = Alignment.Center,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .size(32.dp)
            .background(Color(0xCCFFFFFF)),
    ) {
        content()
    }
}

/** "Add Profile" card. */
@Composable
private fun TvAddProfileItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    dimmed: Boolean = false,
) {
    // Reuses the shared card with a string-resource label and no trailing content, so no edit
    // button appears under it.
    TvProfileCardItem(
        onClick = onClick,
        label = stringResource(R.string.profiles_add_profile_text),
        modifier = modifier,
        dimmed = dimmed,
        cardModifier = Modifier.focusProperties {
            // Pressing up on the add card leaves focus where it is.
            up = FocusRequester.Cancel
        },
        cardContent = {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize(),
            ) {
                // A centered 54dp add icon tinted with the background's content color.
                Icon(
                    painter = painterResource(R.drawable.ic_tv_add_profile),
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.onBackground,
                    modifier = Modifier.size(54.dp),
                )
            }
        },
    )
}

// region Previews

@TvPreview
@Composable
private fun TvProfileItemPreview() {
    // Shows a plain profile beside one with both flags set, outside the full screen and its focus
    // logic.
    TvAppTheme {
        Row(
            horizontalArrangement = Arrangement.spacedBy(28.dp),
            modifier = Modifier
                .background(MaterialTheme.colorScheme.background)
                .padding(32.dp),
        ) {
            TvProfileItem(
                profile = ViewerProfile(
                    id = "1",
                    name = "User Profile",
                    avatarUrl = "mock://avatar1",
                ),
                onClick = {},
                onEditClick = {},
            )
            // isKidMode and isLocked are both set, so both badges render next to each other.
            TvProfileItem(
                profile = ViewerProfile(
                    id = "k",
                    name = "Kids",
                    avatarUrl = "mock://avatar1",
                    isKidMode = true,
                    isLocked = true,
                ),
                onClick = {},
                onEditClick = {},
            )
        }
    }
}

@TvPreview
@Composable
private fun TvViewerProfilesScreenPreview() {
    TvAppTheme {
        // No selectedProfileId, so the first mock profile takes initial focus and no card is
        // dimmed.
        TvViewerProfilesScreen(
            profiles = tvMockProfiles,
            showAddProfile = true,
            onProfileClick = {},
            onProfileEditClick = {},
            onAddProfileClick = {},
        )
    }
}

@TvPreview
@Composable
private fun TvViewerProfilesScreenFullPreview() {
    TvAppTheme {
        // Eight cards in one row preview a crowded layout.
        TvViewerProfilesScreen(
            profiles = tvMockProfiles + tvMockProfiles + tvMockProfiles + tvMockProfiles,
            showAddProfile = true,
            onProfileClick = {},
            onProfileEditClick = {},
            onAddProfileClick = {},
        )
    }
}

// endregion
