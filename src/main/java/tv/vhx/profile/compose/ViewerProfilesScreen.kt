/*
 * Renders a profile picker where a viewer chooses a profile, enters a manage mode to edit
 * profiles, or adds a profile. ViewerProfilesScreen sorts the profiles and holds the manage-mode
 * flag. It passes both to a tablet-landscape layout or to a phone layout, chosen from the current
 * configuration. Both layouts build their tiles from ProfileItem and ActionItem and route a tile
 * tap to onProfileClick or onProfileEditClick depending on that flag, which they change only
 * through onManageModeChange. When offline, every profile and action tile except the active
 * profile is drawn at half opacity, and a kids-mode active profile hides the way into manage mode.
 */
package tv.vhx.profile.compose

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.ui.AppTheme
import tv.vhx.ui.compose.focusedBorder

/**
 * Scale for a focused tile: 1.07 draws it 7% larger than at rest.
 */
private val FocusedScale = 1.07f
/**
 * Default tile edge, used by the phone layout; the tablet layout passes TabletProfileItemSize to
 * both profile and add tiles instead.
 */
private val ProfileItemSize = 108.dp
private val TabletProfileItemSize = 136.dp
private val ProfileCornerRadius = 20.dp
private val ActionCornerRadius = 24.dp

/**
 * Callers that omit profiles get mockProfiles. activeProfileId is compared with ViewerProfile.id
 * for dimming and the kids-mode check, isCompact only changes the phone header height, and header
 * is optional content shown above the tiles.
 */
@Composable
fun ViewerProfilesScreen(
    modifier: Modifier = Modifier,
    profiles: List<ViewerProfile> = mockProfiles,
    onProfileClick: (ViewerProfile) -> Unit,
    onProfileEditClick: (ViewerProfile) -> Unit,
    onAddProfileClick: () -> Unit,
    canAddProfile: Boolean = true,
    activeProfileId: String? = null,
    isOffline: Boolean = false,
    header: (@Composable () -> Unit)? = null,
    isCompact: Boolean = false,
) {
    // The flag lives here rather than in either layout, so switching between the two branches
    // within the same composition does not reset it.
    var isManageMode by remember { mutableStateOf(false) }
    val configuration = LocalConfiguration.current
    // A smallest width of 600dp or more counts as a tablet in either orientation, but the tablet
    // layout needs landscape too; a tablet in portrait gets the phone layout.
    val isTablet = configuration.smallestScreenWidthDp >= 600
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Numeric ids sort by value, and ids that do not parse as Long sort last, keeping their
    // relative order because sortedBy is stable. For example, "10", "abc", "2" becomes "2", "10",
    // "abc", where a string sort would put "10" before "2". The list is re-sorted only when
    // profiles changes.
    val sortedProfiles = remember(profiles) {
        profiles.sortedBy { it.id.toLongOrNull() ?: Long.MAX_VALUE }
    }

    // Both branches receive the same sorted list and a setter for the shared flag.
    if (isTablet && isLandscape) {
        TabletViewerProfilesScreen(
            modifier = modifier,
            profiles = sortedProfiles,
            canAddProfile = canAddProfile,
            activeProfileId = activeProfileId,
            isOffline = isOffline,
            header = header,
            isManageMode = isManageMode,
            onManageModeChange = { isManageMode = it },
            onProfileClick = onProfileClick,
            onProfileEditClick = onProfileEditClick,
            onAddProfileClick = onAddProfileClick,
        )
    } else {
        PhoneViewerProfilesScreen(
            modifier = modifier,
            profiles = sortedProfiles,
            canAddProfile = canAddProfile,
            activeProfileId = activeProfileId,
            isOffline = isOffline,
            header = header,
            isCompact = isCompact,
            isManageMode = isManageMode,
            onManageModeChange = { isManageMode = it },
            onProfileClick = onProfileClick,
            onProfileEditClick = onProfileEditClick,
            onAddProfileClick = onAddProfileClick,
        )
    }
}

@Composable
private fun TabletViewerProfilesScreen(
    modifier: Modifier = Modifier,
    profiles: List<ViewerProfile>,
    canAddProfile: Boolean,
    activeProfileId: String?,
    isOffline: Boolean,
    header: (@Composable () -> Unit)?,
    isManageMode: Boolean,
    onManageModeChange: (Boolean) -> Unit,
    onProfileClick: (ViewerProfile) -> Unit,
    onProfileEditClick: (ViewerProfile) -> Unit,
    onAddProfileClick: () -> Unit,
) {
    // activeProfile is null when activeProfileId is null or matches no profile; activeIsKidsMode
    // is then false and the manage button is shown.
    val activeProfile = profiles.firstOrNull { it.id == activeProfileId }
    val activeIsKidsMode = activeProfile?.isKidMode == true
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // The header gets a fixed 190x40dp box inset 40dp from the top-left corner, with its
        // content centred inside.
        if (header != null) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 40.dp, top = 40.dp)
                    .width(190.dp)
                    .height(40.dp),
                contentAlignment = Alignment.Center,
            ) {
                header()
            }
        }
        // wrapContentSize lets the column shrink to the tile row plus the button, so the whole
        // group sits centred on screen.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .wrapContentSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // All tiles go in one row with 40dp gaps; this row does not wrap to further lines.
            Row(
                horizontalArrangement = Arrangement.spacedBy(40.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // A tap edits the profile in manage mode and selects it otherwise.
                profiles.forEach { profile ->
                    ProfileItem(
                        profile = profile,
                        isManageMode = isManageMode,
                        onClick = { if (isManageMode) onProfileEditClick(profile) else onProfileClick(profile) },
                        size = TabletProfileItemSize,
                        fontSize = 20.sp,
                        modifier = if (isOffline && profile.id != activeProfileId) {
                            // Offline, every profile except the active one is drawn at half
                            // opacity; alpha changes only drawing, so the tile still receives
                            // taps.
                            Modifier.alpha(0.5f)
                        } else {
                            Modifier
                        },
                    )
                }
                // The add tile appears only when canAddProfile is true and is dimmed whenever
                // offline.
                if (canAddProfile) {
                    AddProfileItem(
                        onClick = onAddProfileClick,
                        size = TabletProfileItemSize,
                        fontSize = 20.sp,
                        modifier = if (isOffline) Modifier.alpha(0.5f) else Modifier,
                    )
                }
            }
            // When the active profile is in kids mode the button is hidden, but once manage mode
            // is on it stays visible so the viewer can leave with Done.
            if (!activeIsKidsMode || isManageMode) {
                Spacer(Modifier.height(64.dp))
                // One button toggles the flag, and its label follows the current state: Done while
                // managing, the manage text otherwise.
                Button(
                    onClick = { onManageModeChange(!isManageMode) },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = profileColors().inputBorderSecondary,
                        contentColor = Color.White,
                    ),
                    modifier = if (isOffline) Modifier.alpha(0.5f) else Modifier,
                    shape = RoundedCornerShape(10.dp),
                ) {
                    Text(
                        text = stringResource(
                            if (isManageMode) R.string.profile_selection_done_button
                            else R.string.profile_selection_manage_profiles_text,
                        ),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PhoneViewerProfilesScreen(
    modifier: Modifier = Modifier,
    profiles: List<ViewerProfile>,
    canAddProfile: Boolean,
    activeProfileId: String?,
    isOffline: Boolean,
    header: (@Composable () -> Unit)?,
    isCompact: Boolean,
    isManageMode: Boolean,
    onManageModeChange: (Boolean) -> Unit,
    onProfileClick: (ViewerProfile) -> Unit,
    onProfileEditClick: (ViewerProfile) -> Unit,
    onAddProfileClick: () -> Unit,
) {
    // The phone layout reads the configuration again to size the header.
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val isTablet = configuration.smallestScreenWidthDp >= 600
    val activeProfile = profiles.firstOrNull { it.id == activeProfileId }
    val activeIsKidsMode = activeProfile?.isKidMode == true

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        horizontalAlignment = Alignment.Start,
    ) {
        // In manage mode the header and the "who's watching" title are replaced by
        // ManageProfilesHeader, whose Done is this layout's only way out of manage mode.
        if (isManageMode) {
            ManageProfilesHeader(onDone = { onManageModeChange(false) })
        } else if (header != null) {
            // The header box size depends on device class, orientation and isCompact. For example,
            // a phone that is not compact gets 175x120dp, and a tablet in portrait with isCompact
            // gets 295x100dp.
            val (width, height) = when {
                isTablet && isLandscape -> 210.dp to if (isCompact) 72.dp else 143.dp
                isTablet -> 295.dp to if (isCompact) 100.dp else 201.dp
                else -> 175.dp to if (isCompact) 86.dp else 120.dp
            }
            Box(
                modifier = Modifier
                    .padding(top = 20.dp)
                    .width(width)
                    .height(height)
                    .align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.Center,
            ) {
                header()
            }
            Spacer(Modifier.height(19.dp))
            Text(
                text = stringResource(R.string.profile_selection_whos_watching_text),
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurface,
                textAlign = TextAlign.Center,
                fontSize = 16.sp,
            )
        }
        // weight(1f) gives this box all height left under the header, centring the tiles, and the
        // inner column scrolls when the tiles are taller than that space.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Without a header the "who's watching" title goes at the top of the scrolling
                // tiles; with a header it is drawn under the header instead, and in manage mode it
                // appears nowhere.
                if (header == null && !isManageMode) {
                    Text(
                        text = stringResource(R.string.profile_selection_whos_watching_text),
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.onSurface,
                        textAlign = TextAlign.Center,
                        fontSize = 16.sp,
                    )
                    Spacer(Modifier.height(19.dp))
                }
                // At most two tiles per row. For example, three profiles plus the edit and add
                // tiles make five items, laid out in rows of 2, 2 and 1.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalArrangement = Arrangement.spacedBy(38.dp),
                    maxItemsInEachRow = 2,
                ) {
                    profiles.forEach { profile ->
                        ProfileItem(
                            profile = profile,
                            isManageMode = isManageMode,
                            onClick = { if (isManageMode) onProfileEditClick(profile) else onProfileClick(profile) },
                            modifier = if (isOffline && profile.id != activeProfileId) {
                                Modifier.alpha(0.5f)
                            } else {
                                Modifier
                            },
                        )
                    }
                    // The edit tile is the phone layout's entry into manage mode. It is hidden
                    // while managing and when the active profile is in kids mode.
                    if (!isManageMode && !activeIsKidsMode) {
                        EditActionItem(
                            onClick = { onManageModeChange(true) },
                            modifier = if (isOffline) Modifier.alpha(0.5f) else Modifier,
                        )
                    }
                    // Same rule as the tablet add tile: shown only when adding is allowed, dimmed
                    // when offline.
                    if (canAddProfile) {
                        AddProfileItem(
                            onClick = onAddProfileClick,
                            modifier = if (isOffline) Modifier.alpha(0.5f) else Modifier,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The title is centred across the full width while Done sits at the end; the whole Done text is
 * the tap target and calls onDone.
 */
@Composable
private fun ManageProfilesHeader(
    onDone: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = stringResource(R.string.profile_selection_manage_profiles_text),
            modifier = Modifier.align(Alignment.Center),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
        )
        Text(
            text = stringResource(R.string.profile_selection_done_button),
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .clickable(onClick = onDone),
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
    }
}

/**
 * Draws one avatar tile with its name. The tile grows when focused, shows an edit overlay in
 * manage mode, and otherwise shows kids and lock badges. size and fontSize default to the phone
 * values and are enlarged by the tablet layout.
 */
@Composable
private fun ProfileItem(
    profile: ViewerProfile,
    isManageMode: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = ProfileItemSize,
    fontSize: TextUnit = 16.sp,
) {
    // The same interaction source is passed to clickable below, so focus on the clickable square
    // drives both the scale and the focused border.
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    // The scale animates between 1 and FocusedScale instead of jumping.
    val scale by animateFloatAsState(if (focused) FocusedScale else 1f, label = "profileScale")
    val shape = RoundedCornerShape(ProfileCornerRadius)
    // Scaling in graphicsLayer changes only drawing, not the measured size, so a focused tile
    // grows over its neighbours without shifting them.
    Column(
        modifier = modifier
            .width(size)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Only the avatar square is clickable; the name below is not. indication is null, so there
        // is no ripple, and the focus scale serves as feedback.
        Box(
            modifier = Modifier
                .size(size)
                .focusedBorder(shape, { focused })
                .clip(shape)
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = onClick,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // In preview tooling a solid box replaces the network image.
            if (LocalInspectionMode.current) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(profileColors().badgeBackground),
                )
            } else {
                // The avatar is cropped to fill the square. While loading, or if loading fails,
                // the badge background colour is shown instead.
                AsyncImage(
                    model = profile.avatarUrl,
                    contentDescription = profile.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                    placeholder = ColorPainter(profileColors().badgeBackground),
                    error = ColorPainter(profileColors().badgeBackground),
                )
            }
            // Manage mode covers the avatar with a tinted overlay and a pencil, replacing any
            // badges.
            if (isManageMode) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(profileColors().manageOverlay),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        painter = painterResource(R.drawable.ic_edit_pencil),
                        contentDescription = null,
                        modifier = Modifier.size(50.dp),
                        tint = Color.White,
                    )
                }
            } else if (profile.isLocked || profile.isKidMode) {
                // The badges sit in the bottom-end corner; when both apply, the kids badge comes
                // before the lock badge.
                Row(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(end = 10.dp, bottom = 10.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    if (profile.isKidMode) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(profileColors().lockBadgeBackground)
                                .padding(4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_smile_kid),
                                contentDescription = stringResource(R.string.profile_creation_kids_profile_title_text),
                                modifier = Modifier.size(24.dp),
                                tint = Color.Black,
                            )
                        }
                    }
                    if (profile.isLocked) {
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(profileColors().lockBadgeBackground)
                                .padding(4.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                painter = painterResource(R.drawable.ic_profile_lock),
                                contentDescription = stringResource(R.string.profiles_pin_lock_title_text),
                                modifier = Modifier.size(24.dp),
                                tint = Color.Black,
                            )
                        }
                    }
                }
            }
        }
        // The name is removed from accessibility semantics because the avatar image already
        // announces it as its content description.
        Text(
            text = profile.name,
            modifier = Modifier
                .fillMaxWidth()
                .clearAndSetSemantics { },
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            fontSize = fontSize,
        )
    }
}

/**
 * The pencil icon has no description because the tile's label text is announced.
 */
@Composable
private fun EditActionItem(onClick: () -> Unit, modifier: Modifier = Modifier) {
    ActionItem(
        label = stringResource(R.string.profile_selection_edit_button),
        onClick = onClick,
        modifier = modifier,
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_edit_pencil),
                contentDescription = null,
            )
        },
    )
}

/**
 * size and fontSize are passed through so the tablet layout can enlarge this tile to match the
 * profile tiles.
 */
@Composable
private fun AddProfileItem(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = ProfileItemSize,
    fontSize: TextUnit = 16.sp,
) {
    ActionItem(
        label = stringResource(R.string.profiles_add_profile_text),
        onClick = onClick,
        modifier = modifier,
        size = size,
        fontSize = fontSize,
        icon = {
            Icon(
                painter = painterResource(R.drawable.ic_add),
                contentDescription = null,
            )
        },
    )
}

/**
 * Shared tile for non-profile actions. It uses the same focus-scale scheme as ProfileItem, with a
 * larger corner radius and a filled badge background behind the icon.
 */
@Composable
private fun ActionItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = ProfileItemSize,
    fontSize: TextUnit = 16.sp,
    icon: @Composable () -> Unit,
) {
    val interactionSource = remember { MutableInteractionSource() }
    val focused by interactionSource.collectIsFocusedAsState()
    val scale by animateFloatAsState(if (focused) FocusedScale else 1f, label = "actionScale")
    val shape = RoundedCornerShape(ActionCornerRadius)
    // Unlike ProfileItem, the whole column, label included, is the tap target, because clickable
    // is applied to the column.
    Column(
        modifier = modifier
            .width(size)
            .clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            },
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The icon is centred in a square the same size as a profile avatar, so action tiles line
        // up with profile tiles in the grid.
        Box(
            modifier = Modifier
                .size(size)
                .focusedBorder(shape, { focused })
                .clip(shape)
                .background(profileColors().badgeBackground),
            contentAlignment = Alignment.Center,
        ) {
            icon()
        }
        Text(
            text = label,
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.Center,
            fontSize = fontSize,
        )
    }
}

/**
 * Four phone-layout previews cover narrow and wider sizes, each in portrait and landscape.
 */
@Preview(
    name = "ProfileSelection",
    showBackground = true,
    backgroundColor = 0xFF111721,
    widthDp = 360,
    heightDp = 720,
)
@Preview(
    name = "ProfileSelection",
    showBackground = true,
    backgroundColor = 0xFF111721,
    widthDp = 720,
    heightDp = 360,
)
@Preview(
    name = "ProfileSelection",
    showBackground = true,
    backgroundColor = 0xFF111721,
    widthDp = 410,
    heightDp = 960,
)
@Preview(
    name = "ProfileSelection",
    showBackground = true,
    backgroundColor = 0xFF111721,
    widthDp = 960,
    heightDp = 410,
)
@Composable
private fun ViewerProfilesScreenPreview() {
    AppTheme(true) {
        ViewerProfilesScreen(
            modifier = Modifier.fillMaxSize(),
            profiles = mockProfiles,
            onProfileClick = {},
            onProfileEditClick = {},
            onAddProfileClick = {},
        )
    }
}

/**
 * A larger landscape canvas for checking the tablet arrangement.
 */
@Preview(
    name = "ProfileSelectionTablet",
    showBackground = true,
    backgroundColor = 0xFF111721,
    widthDp = 1280,
    heightDp = 800,
)
@Composable
private fun ViewerProfilesScreenTabletPreview() {
    AppTheme(true) {
        ViewerProfilesScreen(
            modifier = Modifier.fillMaxSize(),
            profiles = mockProfiles,
            onProfileClick = {},
            onProfileEditClick = {},
            onAddProfileClick = {},
        )
    }
}

/**
 * Sample profiles used by the previews and as the screen's default list. Their ids are numeric and
 * already ascending, so sorting keeps this order; the third profile has isKidMode set, so its
 * badge is drawn.
 */
private val mockProfiles = listOf(
    ViewerProfile(id = "1", name = "Shepperd", avatarUrl = "mock://avatar1"),
    ViewerProfile(id = "2", name = "Garrus", avatarUrl = "mock://avatar2"),
    ViewerProfile(id = "3", name = "Kids", avatarUrl = "mock://avatar3", isKidMode = true),
)
