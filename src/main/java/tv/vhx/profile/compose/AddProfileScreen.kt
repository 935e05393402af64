/*
 * Renders a form for creating a profile: an avatar that can be tapped, a name field, a
 * kids-profile switch, and a top bar with Cancel and Save. AddProfileScreen owns the only state,
 * the name and the kids flag. It checks the screen's smallest width to choose between an overlaid
 * layout and a stacked one. It then passes plain values and callbacks down to stateless children
 * that only draw and report taps. Save hands the current name and flag to the caller's onSave.
 * Avatar taps first clear focus and then call onAvatarEditClick. Nothing is stored or sent from
 * this file itself.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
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
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.ui.AppTheme

/**
 * The outer avatar box in AddProfileAvatar is sized from both AvatarSize and BadgeSize, so
 * changing either one moves the badge.
 */
private val AvatarSize = 124.dp
private val AvatarCorner = RoundedCornerShape(24.dp)
private val BadgeSize = 40.dp
private val BadgeCorner = RoundedCornerShape(24.dp)

/**
 * Add Profile screen. On large screens (smallest width >= 600dp) the
 * top bar sits at the top and the form is centered:
 *
 * ```
 * ┌───────────────────────────────────────────┐
 * │            [ Cancel ] Add Profile [ Save ]│   ← top row
 * │                                           │
 * │              ┌──────────┐                 │
 * │              │  avatar  │                 │
 * │              │     ✎    │                 │   ← 124×124 with pencil badge
 * │              └──────────┘                 │
 * │                                           │
 * │            ┌─────────────────┐            │
 * │            │ profile name    │            │   ← input, max 15 chars
 * │            └─────────────────┘            │
 * │              [✓] Kids profile             │   ← toggle tile
 * └───────────────────────────────────────────┘
 * ```
 *
 * On smaller screens the top bar and the form are stacked in a column.
 *
 * The avatar uses [AsyncImage] for the avatar URL and shows a colored
 * placeholder while loading or when the image can't be loaded. The avatar
 * and its pencil overlay route to [onAvatarEditClick].
 *
 * @param modifier Modifier.
 * @param onCancel Invoked when the Cancel button is tapped.
 * @param onSave Invoked with the entered name + kids-profile flag.
 * @param onAvatarEditClick Invoked when the avatar/pencil is tapped.
 * @param defaultAvatarUrl Avatar URL used when [avatarUrl] is null.
 * @param avatarUrl Avatar URL; takes precedence over [defaultAvatarUrl].
 */
@Composable
fun AddProfileScreen(
    modifier: Modifier = Modifier,
    onCancel: () -> Unit,
    onSave: (name: String, isKidsProfile: Boolean) -> Unit,
    onAvatarEditClick: () -> Unit,
    defaultAvatarUrl: String? = null,
    avatarUrl: String? = null,
) {
    // Kept with remember rather than rememberSaveable, so the typed name and the flag survive
    // recomposition but are reset if the activity is recreated.
    var profileName by remember { mutableStateOf("") }
    var isKidsProfile by remember { mutableStateOf(false) }
    // Recomputed on every recomposition; a name of only spaces, such as "   ", is blank, so Save
    // stays disabled until a non-space character is typed.
    val canSave = profileName.isNotBlank()

    val configuration = LocalConfiguration.current
    // Uses the smallest width, not the current width, so rotating does not change the branch: a
    // 411×891dp phone has a smallest width of 411 and stays in the column layout even in
    // landscape.
    val isTablet = configuration.smallestScreenWidthDp >= 600
    val focusManager = LocalFocusManager.current
    // Clearing focus before calling the callback hides the keyboard before any avatar picker
    // opens. The keys rebuild the lambda only when the focus manager or the caller's callback
    // changes.
    val onAvatarEditClickDismissingKeyboard = remember(focusManager, onAvatarEditClick) {
        {
            focusManager.clearFocus()
            onAvatarEditClick()
        }
    }

    // statusBarsPadding keeps both layouts below the status bar; the theme background fills the
    // rest of the screen.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Each branch remembers its own callbacks, so these remember slots are separate from the
        // ones in the else branch; only the state declared above is shared by both.
        if (isTablet) {
            // Keyed only on onSave, yet it still sends the latest text, because the lambda reads
            // the delegated state properties when it runs rather than copying their values.
            val onSaveClick = remember(onSave) { { onSave(profileName, isKidsProfile) } }
            AddProfileTopBar(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
                canSave = canSave,
                onCancel = onCancel,
                onSave = onSaveClick,
            )
            // avatarUrl wins when it is non-null; defaultAvatarUrl is used only as the fallback.
            val resolvedAvatarUrl = avatarUrl ?: defaultAvatarUrl
            // Rejects the whole edit rather than truncating it. Typing a 16th character leaves the
            // old 15-character name, and pasting 20 characters into an empty field leaves it
            // empty.
            val onProfileNameChange = remember {
                { newValue: String ->
                    if (newValue.length <= 15) {
                        profileName = newValue
                    }
                }
            }
            val onIsKidsProfileChange = remember { { newValue: Boolean -> isKidsProfile = newValue } }
            // The form is fixed at 460dp wide and centered in the full-screen Box, independent of
            // the top bar, which is pinned separately at TopCenter.
            AddProfileFormBody(
                modifier = Modifier
                    .width(460.dp)
                    .align(Alignment.Center),
                profileName = profileName,
                isKidsProfile = isKidsProfile,
                avatarUrl = resolvedAvatarUrl,
                onProfileNameChange = onProfileNameChange,
                onIsKidsProfileChange = onIsKidsProfileChange,
                onAvatarEditClick = onAvatarEditClickDismissingKeyboard,
            )
        } else {
            // Phone layout: the top bar and the form flow top to bottom inside 20dp side margins
            // instead of being overlaid.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(modifier = Modifier.height(16.dp))
                val onSaveClick = remember(onSave) { { onSave(profileName, isKidsProfile) } }
                AddProfileTopBar(
                    canSave = canSave,
                    onCancel = onCancel,
                    onSave = onSaveClick,
                )
                // Fixed gap between the top bar and the avatar; in this branch the form is not
                // vertically centered.
                Spacer(modifier = Modifier.height(58.dp))
                val resolvedAvatarUrl = avatarUrl ?: defaultAvatarUrl
                val onProfileNameChange = remember {
                    { newValue: String ->
                        if (newValue.length <= 15) {
                            profileName = newValue
                        }
                    }
                }
                val onIsKidsProfileChange = remember { { newValue: Boolean -> isKidsProfile = newValue } }
                // No width modifier is passed, so the name field's fillMaxWidth stretches the form
                // to the column's width inside the margins.
                AddProfileFormBody(
                    profileName = profileName,
                    isKidsProfile = isKidsProfile,
                    avatarUrl = resolvedAvatarUrl,
                    onProfileNameChange = onProfileNameChange,
                    onIsKidsProfileChange = onIsKidsProfileChange,
                    onAvatarEditClick = onAvatarEditClickDismissingKeyboard,
                )
            }
        }
    }
}

/** Avatar + name field + Kids-profile tile, centered horizontally. */
@Composable
private fun AddProfileFormBody(
    profileName: String,
    isKidsProfile: Boolean,
    avatarUrl: String?,
    onAvatarEditClick: () -> Unit,
    onProfileNameChange: (String) -> Unit,
    onIsKidsProfileChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Stateless: it only shows the values it receives and forwards every edit upward, so the
    // length limit and blank check live in the caller.
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        AddProfileAvatar(
            avatarUrl = avatarUrl,
            onEditClick = onAvatarEditClick,
        )

        Spacer(modifier = Modifier.height(24.dp))

        // Container colours are the same whether focused or not, so focus is shown by the border
        // alone: onSurface when focused, profileColors().inputBorderSecondary otherwise.
        val outlinedFieldColors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            cursorColor = MaterialTheme.colorScheme.onSurface,
            focusedBorderColor = MaterialTheme.colorScheme.onSurface,
            unfocusedBorderColor = profileColors().inputBorderSecondary,
        )

        // Controlled field: the text shown is always profileName. An edit rejected by the caller's
        // 15-character check simply never appears.
        OutlinedTextField(
            value = profileName,
            onValueChange = onProfileNameChange,
            placeholder = { Text(text = stringResource(R.string.profiles_name_placeholder_text)) },
            singleLine = true,
            shape = RoundedCornerShape(8.dp),
            colors = outlinedFieldColors,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(modifier = Modifier.height(24.dp))

        KidsProfileTile(isKidsProfile = isKidsProfile, onCheckedChange = onIsKidsProfileChange)
    }
}

/**
 * Top row: Cancel pill on the start, "Add Profile" title in the center,
 * Save pill on the end. Save is dimmed and disabled while the name is blank.
 */
@Composable
private fun AddProfileTopBar(
    canSave: Boolean,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Because the title is centered in the whole row while the pills are aligned to its edges, the
    // title stays centered even when the Cancel and Save labels differ in width.
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        AddProfilePillButton(
            text = stringResource(R.string.general_cancel_button),
            onClick = onCancel,
            modifier = Modifier.align(Alignment.CenterStart),
        )

        Text(
            text = stringResource(R.string.profiles_add_profile_text),
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )

        // While canSave is false, the clickable is disabled and the pill is dimmed by
        // AddProfilePillButton.
        AddProfilePillButton(
            text = stringResource(R.string.profiles_save_button),
            onClick = onSave,
            enabled = canSave,
            modifier = Modifier.align(Alignment.CenterEnd),
        )
    }
}

/**
 * Pill-shaped top-bar button used for both Cancel and Save. It is drawn
 * at 0.6 alpha when [enabled] is false.
 */
@Composable
private fun AddProfilePillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val colors = profileColors()
    // Order matters here. clip comes before background so the fill is rounded, and clickable comes
    // before padding so the padding is part of the touch area. alpha comes last, so only the label
    // fades to 0.6 while the pill's background keeps full opacity.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.buttonOverlay)
            .clickable(
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .alpha(if (enabled) 1f else 0.6f),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
        )
    }
}

/**
 * 124×124 avatar with a rounded-square clip and a pencil-icon edit badge
 * in the bottom-trailing corner. Tapping anywhere on the avatar or the
 * badge invokes [onEditClick].
 */
@Composable
private fun AddProfileAvatar(
    avatarUrl: String?,
    onEditClick: () -> Unit,
) {
    val colors = profileColors()
    // The box is 124 + 40/5 = 132dp square. The 40dp badge aligned BottomEnd spans 92–132dp on
    // each axis, so it overhangs the 124dp avatar by 8dp.
    Box(
        modifier = Modifier.size(AvatarSize + BadgeSize / 5),
        contentAlignment = Alignment.TopStart,
    ) {
        // LocalInspectionMode is true in previews and tooling, where a plain coloured box stands
        // in for the image load that AsyncImage would start.
        if (LocalInspectionMode.current) {
            Box(
                modifier = Modifier
                    .size(AvatarSize)
                    .align(Alignment.TopStart)
                    .clip(AvatarCorner)
                    .background(colors.badgeBackground)
                    .clickable(onClick = onEditClick),
            )
        } else {
            // The same colour is used for loading and for failure, so a broken URL looks just like
            // one that is still loading. clip comes before clickable so the ripple follows the
            // rounded corners.
            AsyncImage(
                model = avatarUrl,
                contentDescription = stringResource(R.string.profiles_select_icon_text),
                contentScale = ContentScale.Crop,
                placeholder = ColorPainter(colors.badgeBackground),
                error = ColorPainter(colors.badgeBackground),
                modifier = Modifier
                    .size(AvatarSize)
                    .align(Alignment.TopStart)
                    .clip(AvatarCorner)
                    .clickable(onClick = onEditClick),
            )
        }
        // Declared after the avatar, so it is drawn on top and gets the taps where the two
        // overlap. Both routes call the same onEditClick, so the overlap does not change the
        // result.
        Box(
            modifier = Modifier
                .size(BadgeSize)
                .align(Alignment.BottomEnd)
                .clip(BadgeCorner)
                .background(colors.badgeBackground)
                .clickable(onClick = onEditClick),
            contentAlignment = Alignment.Center,
        ) {
            // A 20dp icon centered in the 40dp badge leaves a 10dp margin on each side.
            Icon(
                painter = painterResource(R.drawable.ic_edit_pencil),
                contentDescription = stringResource(R.string.profiles_change_icon_button),
                tint = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * "Kids profile" tile — a full-width rounded card that toggles the
 * `isKidsProfile` flag. Uses M3 [Switch] for the toggle and the
 * `.surface` token for the tile background.
 */
@Composable
private fun KidsProfileTile(
    isKidsProfile: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Only the Row below is toggleable; taps on the description text or the tile padding do
    // nothing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .padding(16.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        val colors = profileColors()
        // toggleable passes the negated current value, so a tap while isKidsProfile is false calls
        // onCheckedChange(true).
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.toggleable(
                value = isKidsProfile,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            ),
        ) {
            // The Row's toggleable modifier handles the click + a11y role.
            Switch(
                checked = isKidsProfile,
                onCheckedChange = null,
            )
            Text(
                text = stringResource(R.string.profile_creation_kids_profile_title_text),
                fontSize = 18.sp,
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
        // Secondary-coloured helper text placed below the tappable row, inside the same rounded
        // card.
        Text(
            text = stringResource(R.string.profile_creation_kids_profile_description_text),
            fontSize = 14.sp,
            color = colors.textSecondary,
        )
    }
}

/**
 * Uses no-op callbacks and no avatar URLs. Because inspection mode is on, the avatar renders as
 * the coloured box and no image is loaded.
 */
@Composable
@Preview
private fun AddProfileScreenPreview() {
    // Wraps the screen in AppTheme with true passed as its argument, so the preview resolves the
    // colour scheme and profileColors() as they appear at runtime.
    AppTheme(true) {
        AddProfileScreen(
            onAvatarEditClick = {},
            onSave = { _, _ -> },
            onCancel = {},
        )
    }
}
