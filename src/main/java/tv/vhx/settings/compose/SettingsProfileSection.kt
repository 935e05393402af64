/*
 * Draws the profile area of the settings screen: a card for the active profile, the other profiles
 * as tappable avatars, an optional add tile, and a button that either manages profiles or leaves
 * kids mode. The entry composable picks the active profile from the selected id, falling back to
 * the first profile. It then picks one of two layouts from the device configuration: a stacked
 * phone layout or a side-by-side tablet landscape layout. Both layouts share the avatar and badge
 * composables, which scale their badges from the avatar size. Every user action leaves through the
 * callbacks the caller passes in.
 */
package tv.vhx.settings.compose

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.profile.compose.profileColors

/**
 * Avatar edge length as a plain dp count, kept as an Int because ProfileAvatar takes an Int size
 * and derives its badge sizes from it; it also sets the width of the name labels so each label is
 * exactly as wide as its avatar.
 */
private const val ActiveAvatarSize = 72

/**
 * Default clip for full-size avatars and for the phone add tile, so both have matching rounded
 * corners.
 */
private val AvatarCorner = RoundedCornerShape(20.dp)

/**
 * Tighter corners for the 60dp avatars and the add tile in the tablet panel, where a 20dp radius
 * would round a smaller square much more heavily.
 */
private val CompactAvatarCorner = RoundedCornerShape(12.dp)

/**
 * Inner padding of the phone active card; the avatar row below uses the same value as its start
 * padding, so the first small avatar lines up under the card's avatar.
 */
private val ActiveCardPadding = 12.dp

/**
 * Horizontal profile section; switches to a side-by-side layout on tablets in landscape.
 */
@Composable
fun SettingsProfileSection(
    modifier: Modifier = Modifier,
    profiles: List<ViewerProfile>,
    selectedProfileId: String?,
    onEditProfile: (ViewerProfile) -> Unit,
    onProfileClick: (ViewerProfile) -> Unit,
    onAddProfile: () -> Unit,
    onManageProfiles: () -> Unit,
    showAddProfile: Boolean = true,
    kidsEnabled: Boolean = true,
) {
    // Draws nothing for an empty list. This guard also keeps profiles.first() in either layout
    // from throwing, since the tablet path is only reached after it.
    if (profiles.isEmpty()) return

    val configuration = LocalConfiguration.current
    // smallestScreenWidthDp does not change on rotation, so a phone with a 411dp smallest width
    // still gets the stacked layout in landscape. A tablet with a 600dp or larger smallest width
    // gets the side-by-side layout only while the orientation is landscape.
    val isTabletLandscape = configuration.smallestScreenWidthDp >= 600 &&
        configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    if (isTabletLandscape) {
        TabletLandscapeProfileSection(
            profiles = profiles,
            selectedProfileId = selectedProfileId,
            onEditProfile = onEditProfile,
            onProfileClick = onProfileClick,
            onAddProfile = onAddProfile,
            onManageProfiles = onManageProfiles,
            showAddProfile = showAddProfile,
            kidsEnabled = kidsEnabled,
            modifier = modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 16.dp),
        )
        // Returns here so the stacked phone layout below is not drawn as well.
        return
    }

    // A null or unknown selectedProfileId falls back to the first profile. For example, with ids
    // [a, b, c] and selection "x", a becomes active and b, c fill the row.
    val activeProfile = profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.first()
    // Filters by id, not by object, so every entry sharing the active id is left out of the row.
    val otherProfiles = profiles.filterNot { it.id == activeProfile.id }
    // Kids mode needs both the feature flag and a kid profile. A kid profile with kidsEnabled
    // false is shown like any other profile, keeping its edit chip and the manage button.
    val isKidsMode = kidsEnabled && activeProfile.isKidMode

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 72.dp, bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The edit chip is hidden in kids mode, so editing cannot be started from this card.
        ActiveProfileCard(
            profile = activeProfile,
            onEdit = { onEditProfile(activeProfile) },
            showEdit = !isKidsMode,
        )

        // Scrolls horizontally so any number of profiles fits on one line without wrapping. In
        // this layout the add tile depends only on showAddProfile, whereas the tablet layout also
        // hides it in kids mode.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(start = ActiveCardPadding),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.Start),
            verticalAlignment = Alignment.Top,
        ) {
            otherProfiles.forEach { profile ->
                ProfileItem(
                    profile = profile,
                    onClick = { onProfileClick(profile) },
                )
            }

            if (showAddProfile) {
                AddProfileItem(onAddProfile = onAddProfile)
            }
        }

        // Both labels fire onManageProfiles, so the caller decides whether a tap means managing
        // profiles or leaving kids mode.
        Button(
            onClick = onManageProfiles,
            modifier = Modifier.wrapContentSize(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (isKidsMode) profileColors().submitBackground else profileColors().manageButtonBackground,
                contentColor = if (isKidsMode) Color.Black else Color.White,
            ),
        ) {
            // In kids mode the string resource takes the active profile's name as its format
            // argument. Otherwise a fixed manage label is used.
            val buttonLabel = if (isKidsMode) {
                stringResource(id = R.string.hub_splash_exit_tv_button, activeProfile.name)
            } else {
                stringResource(id = R.string.profile_selection_manage_profiles_text)
            }
            Text(
                text = buttonLabel,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Tablet landscape layout: the active profile card with a dark panel of compact
 * profiles and the "Manage Profiles" button beside it.
 */
@Composable
private fun TabletLandscapeProfileSection(
    profiles: List<ViewerProfile>,
    selectedProfileId: String?,
    onEditProfile: (ViewerProfile) -> Unit,
    onProfileClick: (ViewerProfile) -> Unit,
    onAddProfile: () -> Unit,
    onManageProfiles: () -> Unit,
    showAddProfile: Boolean,
    kidsEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Uses the same active-profile fallback as the phone layout. It needs a non-empty list, which
    // the caller's early return guarantees.
    val activeProfile = profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.first()
    val otherProfiles = profiles.filterNot { it.id == activeProfile.id }
    val isKidsMode = kidsEnabled && activeProfile.isKidMode
    // Colors are read once here and reused by the edit chip, the panel and the manage button
    // below.
    val profileColors = profileColors()

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Active profile row: avatar + name + edit button, with the dark panel on the right
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The left group holds the avatar and the name column. SpaceBetween in the parent
            // pushes the dark panel to the far right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // This 72 matches ActiveAvatarSize, so the tablet card avatar is the same size as
                // the phone card avatar.
                ProfileAvatar(
                    avatarUrl = activeProfile.avatarUrl,
                    size = 72,
                    kidsProfile = activeProfile.isKidMode,
                    locked = activeProfile.isLocked,
                )
                Column {
                    Text(
                        text = activeProfile.name,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // In kids mode the spacer and chip are skipped together, leaving only the name
                    // beside the avatar.
                    if (!isKidsMode) {
                        Spacer(modifier = Modifier.height(8.dp))
                        // Remembered so the same interaction source survives recomposition. With
                        // indication set to null, pressing the chip draws no ripple.
                        val editInteractionSource = remember { MutableInteractionSource() }
                        // mergeDescendants makes the icon and label read as one button to
                        // accessibility services. The icon has no description, so the label text
                        // names the action.
                        Row(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(profileColors.buttonOverlay)
                                .clickable(
                                    interactionSource = editInteractionSource,
                                    indication = null,
                                    role = Role.Button,
                                    onClick = { onEditProfile(activeProfile) },
                                )
                                .padding(horizontal = 12.dp, vertical = 4.dp)
                                .semantics(mergeDescendants = true) { },
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_edit_pencil),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = MaterialTheme.colorScheme.onSurface,
                            )
                            Spacer(modifier = Modifier.width(4.dp))
                            Text(
                                text = stringResource(R.string.profiles_edit_profile_text),
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }

            // Dark panel: profile row + manage profiles button
            Column(
                modifier = Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(profileColors.darkPanelBackground)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Profile row (other profiles + add profile)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each other profile becomes a 60dp compact tile whose click passes that
                    // profile to onProfileClick.
                    otherProfiles.forEach { profile ->
                        CompactProfileItem(
                            profile = profile,
                            onClick = { onProfileClick(profile) },
                        )
                    }
                    // Unlike the phone layout, the add tile here is also hidden whenever kids mode
                    // is active.
                    if (showAddProfile && !isKidsMode) {
                        CompactAddProfileItem(onAddProfile = onAddProfile)
                    }
                }

                // In kids mode the manage button leaves the panel entirely, and the exit button
                // below the card replaces it.
                if (!isKidsMode) {
                    Button(
                        onClick = onManageProfiles,
                        shape = RoundedCornerShape(6.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = profileColors.manageButtonBackground,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            text = stringResource(R.string.profile_selection_manage_profiles_text),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }
        }

        // The exit button sits under the whole card, centered by the outer column. Its label is
        // built from the profile name, as in the phone layout.
        if (isKidsMode) {
            Button(
                onClick = onManageProfiles,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.Black,
                ),
            ) {
                Text(
                    text = stringResource(R.string.hub_splash_exit_tv_button, activeProfile.name),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * A 60dp avatar with its name underneath, used in the tablet panel. role is null, so accessibility
 * services get no button role, and no ripple is drawn on tap.
 */
@Composable
private fun CompactProfileItem(
    profile: ViewerProfile,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProfileAvatar(
            avatarUrl = profile.avatarUrl,
            size = 60,
            shape = CompactAvatarCorner,
            kidsProfile = profile.isKidMode,
            locked = profile.isLocked,
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Fixing the width at the avatar size makes long names end in an ellipsis instead of
        // widening the panel row.
        Text(
            text = profile.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.width(60.dp),
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The add-profile tile for the tablet panel, sized and clipped like CompactProfileItem so it sits
 * in line with the other tiles.
 */
@Composable
private fun CompactAddProfileItem(onAddProfile: () -> Unit) {
    val profileColors = profileColors()
    val interactionSource = remember { MutableInteractionSource() }
    // mergeDescendants lets the add tile be announced as a single button, with the label text as
    // its name.
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onAddProfile,
            )
            .semantics(mergeDescendants = true) { },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(60.dp)
                .clip(CompactAvatarCorner)
                .background(profileColors.badgeBackground),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_plus_circle),
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        // No overflow is given, so a label wider than 60dp is clipped at the edge rather than
        // ending in an ellipsis.
        Text(
            text = stringResource(R.string.profiles_add_profile_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.width(60.dp),
        )
    }
}

/**
 * The phone-layout card showing the active profile's avatar and name, with an optional edit chip
 * that calls onEdit.
 */
@Composable
private fun ActiveProfileCard(
    profile: ViewerProfile,
    onEdit: () -> Unit,
    showEdit: Boolean = true,
) {
    val profileColors = profileColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(ActiveCardPadding),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProfileAvatar(
            avatarUrl = profile.avatarUrl,
            size = 72,
            kidsProfile = profile.isKidMode,
            locked = profile.isLocked,
        )
        Spacer(modifier = Modifier.width(12.dp))
        // weight(1f) gives the name column only the width left after the avatar and spacer, so
        // long names end in an ellipsis instead of overflowing the card.
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Text(
                text = profile.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (showEdit) {
                Spacer(modifier = Modifier.height(8.dp))
                // Remembered only while showEdit is true. If showEdit turns false, the source
                // leaves composition and a fresh one is created when the chip returns.
                val editInteractionSource = remember { MutableInteractionSource() }
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(profileColors.buttonOverlay)
                        .clickable(
                            interactionSource = editInteractionSource,
                            indication = null,
                            role = Role.Button,
                            onClick = onEdit,
                        )
                        .padding(horizontal = 12.dp, vertical = 4.dp)
                        .semantics(mergeDescendants = true) { },
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_edit_pencil),
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(modifier = Modifier.width(4.dp))
                    Text(
                        text = stringResource(R.string.profiles_edit_profile_text),
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * A full-size avatar with its name underneath, used in the phone scroll row. It shares the click
 * setup of the compact item: no ripple and no accessibility role.
 */
@Composable
private fun ProfileItem(
    profile: ViewerProfile,
    onClick: () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = null,
                onClick = onClick,
            ),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        ProfileAvatar(
            avatarUrl = profile.avatarUrl,
            size = ActiveAvatarSize,
            kidsProfile = profile.isKidMode,
            locked = profile.isLocked,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = profile.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.width(ActiveAvatarSize.dp),
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * The phone-row add tile, matching ProfileItem's avatar size and corner shape so the tiles line
 * up.
 */
@Composable
private fun AddProfileItem(onAddProfile: () -> Unit) {
    val profileColors = profileColors()
    val interactionSource = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onAddProfile,
            )
            .semantics(mergeDescendants = true) { },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(ActiveAvatarSize.dp)
                .clip(AvatarCorner)
                .background(profileColors.badgeBackground),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_plus_circle),
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = stringResource(R.string.profiles_add_profile_text),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            maxLines = 1,
            modifier = Modifier.width(ActiveAvatarSize.dp),
        )
    }
}

/**
 * Draws an avatar clipped to shape, with kid and lock badges in the bottom-end corner. The badge
 * size, spacing and margin scale with size but are clamped to fixed ranges.
 */
@Composable
private fun ProfileAvatar(
    avatarUrl: String?,
    size: Int,
    shape: RoundedCornerShape = AvatarCorner,
    kidsProfile: Boolean = false,
    locked: Boolean = false,
) {
    val profileColors = profileColors()
    val sizeDp = size.dp
    val sizeFloat = size.toFloat()
    // For size 72: 72 × 0.22 = 15.84, within [12, 24], so the icon is 15.84dp. For size 60 it is
    // 13.2dp. A size of 40 would give 8.8 and be clamped up to 12dp.
    val userSelectedBadgeSize = (sizeFloat * 0.22f).coerceIn(12f, 24f).dp
    // This value serves both as the padding inside each badge and as the gap between two badges.
    // For size 72 it is 3.6dp; for size 60 it is exactly 3dp.
    val badgeInnerPadding = (sizeFloat * 0.05f).coerceIn(2f, 4f).dp
    // Distance of the badge row from the bottom and end edges. For size 72 it is 5.04dp; for size
    // 60 it is 4.2dp.
    val userSelectedBadgeEdgeMargin = (sizeFloat * 0.07f).coerceIn(3f, 8f).dp
    // Inspection mode is true in Compose tooling previews. There the network image load is skipped
    // and a flat box of the placeholder color is drawn instead.
    val isPreview = LocalInspectionMode.current
    Box(
        modifier = Modifier.size(sizeDp),
        contentAlignment = Alignment.TopStart,
    ) {
        if (isPreview) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape)
                    .background(profileColors.badgeBackground),
            )
        } else {
            AsyncImage(
                model = avatarUrl,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                // Flat fill while the avatar loads or when it fails to load.
                placeholder = ColorPainter(profileColors.badgeBackground),
                error = ColorPainter(profileColors.badgeBackground),
                modifier = Modifier
                    .fillMaxSize()
                    .clip(shape),
            )
        }
        // The row is only composed when at least one badge applies. When both apply, the kid badge
        // comes first, then the lock badge.
        if (kidsProfile || locked) {
            Row(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(
                        end = userSelectedBadgeEdgeMargin,
                        bottom = userSelectedBadgeEdgeMargin,
                    ),
                horizontalArrangement = Arrangement.spacedBy(badgeInnerPadding),
                verticalAlignment = Alignment.Top,
            ) {
                if (kidsProfile) {
                    ProfileBadge(
                        iconRes = R.drawable.ic_smile_kid,
                        contentDescription = stringResource(R.string.profile_creation_kids_profile_title_text),
                        iconSize = userSelectedBadgeSize,
                        padding = badgeInnerPadding,
                    )
                }
                if (locked) {
                    ProfileBadge(
                        iconRes = R.drawable.ic_profile_lock,
                        contentDescription = stringResource(R.string.profiles_pin_lock_title_text),
                        iconSize = userSelectedBadgeSize,
                        padding = badgeInnerPadding,
                    )
                }
            }
        }
    }
}

/**
 * One badge: a tinted icon inside a rounded box. Its outer size is iconSize plus padding on each
 * side, for example 15.84 + 2 × 3.6 = 23.04dp on a 72dp avatar.
 */
@Composable
private fun ProfileBadge(
    iconRes: Int,
    contentDescription: String,
    iconSize: Dp,
    padding: Dp,
) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(profileColors().lockBadgeBackground)
            .padding(padding),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike the other icons in this section, the badge icon keeps its content description, so
        // the kid and lock states are announced to accessibility services.
        Icon(
            painter = painterResource(id = iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(iconSize),
            tint = Color.Black,
        )
    }
}
