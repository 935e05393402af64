/*
 * Renders the profile-edit screen in Compose and keeps the edited name and kid-mode flag as local
 * draft state in EditProfileScreen. EditProfileFormBody receives that draft as plain arguments and
 * sends every edit back up through callbacks. The caller learns of the edits only when Done is
 * tapped, or through onKidModeDisable and onLockedClick when a kid-mode change needs its approval;
 * Cancel passes nothing back. The layout depends on the smallest screen width: tablets get a 460
 * dp form centred below a top bar, and phones stack the bar and form in one padded column. Focus
 * is cleared before the avatar and lock callbacks run, so the name field is left first.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.ui.AppTheme

private val TileCorner = RoundedCornerShape(8.dp)
private val AvatarCorner = RoundedCornerShape(24.dp)

/**
 * Owns the draft name and kid-mode flag and passes them down to the form. Other code sees them
 * only through onDone, or through onKidModeDisable, which receives the name. Leaving out the
 * optional callbacks makes their taps do nothing.
 */
@Composable
fun EditProfileScreen(
    profile: ViewerProfile,
    avatarUrl: String? = null,
    onCancel: () -> Unit,
    onDone: (name: String, isKidMode: Boolean) -> Unit,
    onKidModeDisable: (name: String) -> Unit = {},
    onLockedClick: () -> Unit = {},
    onAvatarEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onProfileLockClick: () -> Unit = {},
    showKidsToggle: Boolean = true,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    // Has no remember key, so it is seeded from profile.name on the first composition only. After
    // that it keeps the typed text across recompositions, and a later profile does not reset it.
    var name by remember { mutableStateOf(profile.name) }
    // Keyed on the saved flag. When the caller passes a profile whose isKidMode has changed, for
    // example after approving onKidModeDisable, the draft resets to that value and any local
    // toggle is dropped.
    var isKidMode by remember(profile.isKidMode) { mutableStateOf(profile.isKidMode) }
    // Tablet layout from a smallest width of 600 dp
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600
    val focusManager = LocalFocusManager.current

    // The checks run against the saved profile, not the draft. Turning kid mode off on a saved kid
    // profile, or on for a locked profile, hands off to the caller and leaves the switch
    // unchanged. Example: saved isKidMode=false, the user turns it on and then off, so the else
    // branch sets the draft false both times.
    val handleKidModeChange: (Boolean) -> Unit = { enabled ->
        if (!enabled && profile.isKidMode) {
            onKidModeDisable(name)
        } else if (enabled && profile.isLocked) {
            onLockedClick()
        } else {
            isKidMode = enabled
        }
    }

    // Clears focus before delegating, so the name field is no longer focused when the caller
    // reacts.
    val handleAvatarEditClick: () -> Unit = {
        focusManager.clearFocus()
        onAvatarEditClick()
    }
    val handleProfileLockClick: () -> Unit = {
        focusManager.clearFocus()
        onProfileLockClick()
    }
    // The text reaching here is already within the 15-character limit enforced by
    // ProfileNameField.
    val handleNameChange: (String) -> Unit = { name = it }
    // Reads the draft name and flag when Done is tapped, so the caller gets the latest edits.
    val handleDoneClick: () -> Unit = { onDone(name, isKidMode) }

    // Only this outer Box takes the caller's modifier; both layout branches start from a fresh
    // Modifier.
    Box(modifier = modifier.fillMaxSize()) {
        // The form keeps the same arguments in both branches; only the placement and width differ.
        if (isTablet) {
            // The top bar is pinned to the top, while the form is centred in the whole box at a
            // fixed 460 dp width, independent of the bar.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .statusBarsPadding()
            ) {
                EditProfileTopBar(
                    onCancel = onCancel,
                    onDone = handleDoneClick,
                    modifier = Modifier
                        .align(Alignment.TopCenter)
                        .padding(horizontal = 24.dp, vertical = 16.dp)
                )
                EditProfileFormBody(
                    profile = profile,
                    name = name,
                    isKidMode = isKidMode,
                    avatarUrl = avatarUrl,
                    onAvatarEditClick = handleAvatarEditClick,
                    onDeleteClick = onDeleteClick,
                    onProfileLockClick = handleProfileLockClick,
                    onNameChange = handleNameChange,
                    onKidModeChange = handleKidModeChange,
                    showKidsToggle = showKidsToggle,
                    isLoading = isLoading,
                    modifier = Modifier
                        .width(460.dp)
                        .align(Alignment.Center)
                )
            }
        } else {
            // On phones the 24 dp horizontal padding sets the form width, because the form's
            // controls fill the available width.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .statusBarsPadding()
                    .padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This 16 dp gap matches the vertical padding the tablet bar gets.
                Spacer(modifier = Modifier.height(16.dp))
                EditProfileTopBar(
                    onCancel = onCancel,
                    onDone = handleDoneClick
                )
                Spacer(modifier = Modifier.height(32.dp))
                EditProfileFormBody(
                    profile = profile,
                    name = name,
                    isKidMode = isKidMode,
                    avatarUrl = avatarUrl,
                    onAvatarEditClick = handleAvatarEditClick,
                    onDeleteClick = onDeleteClick,
                    onProfileLockClick = handleProfileLockClick,
                    onNameChange = handleNameChange,
                    onKidModeChange = handleKidModeChange,
                    showKidsToggle = showKidsToggle,
                    isLoading = isLoading
                )
            }
        }
    }
}

/**
 * Stateless. Every section comes from the arguments, so a change to the draft flag in
 * EditProfileScreen shows or hides the lock tile on the next recomposition.
 */
@Composable
private fun EditProfileFormBody(
    profile: ViewerProfile,
    name: String,
    isKidMode: Boolean,
    avatarUrl: String?,
    onAvatarEditClick: () -> Unit,
    onDeleteClick: () -> Unit,
    onProfileLockClick: () -> Unit,
    onNameChange: (String) -> Unit,
    onKidModeChange: (Boolean) -> Unit,
    showKidsToggle: Boolean = true,
    isLoading: Boolean = false,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A non-null avatarUrl argument overrides the profile's own URL; a null argument falls
        // back to profile.avatarUrl.
        EditProfileAvatar(
            avatarUrl = avatarUrl ?: profile.avatarUrl,
            profileName = profile.name,
            onEditClick = onAvatarEditClick
        )

        Spacer(modifier = Modifier.height(32.dp))

        ProfileNameField(value = name, onValueChange = onNameChange)

        // The toggle appears only when the caller allows it and the profile is not the main one.
        // Default-created profiles see it, but disabled.
        if (showKidsToggle && !profile.isMainProfile) {
            Spacer(modifier = Modifier.height(16.dp))

            ProfileSettingToggleTile(
                title = stringResource(R.string.profiles_for_kids_text),
                subtitle = stringResource(R.string.profiles_for_kids_description_text),
                checked = isKidMode,
                onCheckedChange = onKidModeChange,
                enabled = !profile.isDefaultCreated
            )
        }

        // Depends on the draft flag, so switching kid mode on hides the lock tile at once, before
        // Done is tapped.
        if (!isKidMode) {
            Spacer(modifier = Modifier.height(8.dp))
            ProfileSettingChevronTile(
                title = stringResource(R.string.profiles_pin_lock_title_text),
                subtitle = stringResource(R.string.profile_edit_profile_lock_description_text),
                onClick = onProfileLockClick
            )
        }

        // Default-created profiles get no delete button. The same flag also disables the kid
        // toggle above.
        if (!profile.isDefaultCreated) {
            Spacer(modifier = Modifier.height(24.dp))
            DeleteProfileButton(onClick = onDeleteClick)
        }

        // The spinner is added below the form. The other controls remain clickable while it shows.
        if (isLoading) {
            Spacer(modifier = Modifier.height(24.dp))
            CircularProgressIndicator(
                color = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

/**
 * The title is centred across the full bar width, and the two buttons are aligned to its start and
 * end. The title therefore stays centred even when the button labels differ in width.
 */
@Composable
private fun EditProfileTopBar(
    onCancel: () -> Unit,
    onDone: () -> Unit,
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        TopBarPillButton(
            text = stringResource(R.string.general_cancel_button),
            onClick = onCancel,
            modifier = Modifier.align(Alignment.CenterStart)
        )

        Text(
            text = stringResource(R.string.profiles_edit_profile_text),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )

        TopBarPillButton(
            text = stringResource(R.string.profile_selection_done_button),
            onClick = onDone,
            modifier = Modifier.align(Alignment.CenterEnd)
        )
    }
}

/**
 * The clip comes before the background and clickable, so the fill and the touch ripple both follow
 * the 8 dp corners. The padding comes after clickable, so the padded area is part of the tap
 * target.
 */
@Composable
private fun TopBarPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = profileColors()
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.buttonOverlay)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Both the avatar and the pencil badge call onEditClick, so tapping either one opens the same edit
 * flow.
 */
@Composable
private fun EditProfileAvatar(
    avatarUrl: String?,
    profileName: String,
    onEditClick: () -> Unit
) {
    val colors = profileColors()
    // Outer box is the 108 dp avatar plus a fifth of the 40 dp edit badge,
    // so the badge at BottomEnd overlaps the avatar's bottom-end corner.
    Box(
        modifier = Modifier.size(116.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // In preview or inspection mode, a plain coloured box replaces AsyncImage, so previews
        // render without loading an image.
        if (LocalInspectionMode.current) {
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .align(Alignment.TopStart)
                    .clip(AvatarCorner)
                    .background(colors.badgeBackground)
                    .clickable(onClick = onEditClick)
            )
        } else {
            // The placeholder and error painters use the same badge colour as the preview box.
            // While loading, or after a failed load, the avatar shows that solid colour.
            AsyncImage(
                model = avatarUrl,
                contentDescription = profileName,
                modifier = Modifier
                    .size(108.dp)
                    .align(Alignment.TopStart)
                    .clip(AvatarCorner)
                    .clickable(onClick = onEditClick),
                placeholder = ColorPainter(colors.badgeBackground),
                error = ColorPainter(colors.badgeBackground),
                contentScale = ContentScale.Crop
            )
        }

        // Drawn after the avatar, so it sits on top. Its clickable covers only the 40 dp circle.
        Box(
            modifier = Modifier
                .size(40.dp)
                .align(Alignment.BottomEnd)
                .clip(CircleShape)
                .background(colors.badgeBackground)
                .clickable(onClick = onEditClick),
            contentAlignment = Alignment.Center
        ) {
            // The icon has no content description; the avatar image above carries the profile name
            // as its description.
            Icon(
                painter = painterResource(R.drawable.ic_edit_pencil),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }
    }
}

@Composable
private fun ProfileNameField(
    value: String,
    onValueChange: (String) -> Unit
) {
    val colors = profileColors()
    // An edit that would exceed 15 characters is dropped whole, not truncated. For example,
    // pasting 20 characters into an empty field leaves it empty.
    OutlinedTextField(
        value = value,
        // Profile names are limited to 15 characters
        onValueChange = { if (it.length <= 15) onValueChange(it) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(text = "Name") },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = MaterialTheme.colorScheme.onSurface,
            unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
            cursorColor = MaterialTheme.colorScheme.onSurface,
            focusedBorderColor = MaterialTheme.colorScheme.onSurface,
            unfocusedBorderColor = colors.inputBorder,
            focusedLabelColor = MaterialTheme.colorScheme.onSurface,
            unfocusedLabelColor = colors.inputBorder
        )
    )
}

/**
 * Only the Switch reacts to taps; the row itself is not clickable. When disabled, the title is
 * shown in the secondary colour like the subtitle.
 */
@Composable
private fun ProfileSettingToggleTile(
    title: String,
    subtitle: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true
) {
    val colors = profileColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TileCorner)
            .background(MaterialTheme.colorScheme.surface)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        // weight(1f) gives the text the space left over, so long subtitles wrap instead of pushing
        // the Switch out of the row.
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = if (enabled) MaterialTheme.colorScheme.onSurface else colors.textSecondary,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = colors.textSecondary,
                fontSize = 13.sp
            )
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled
        )
    }
}

/**
 * Unlike the toggle tile, the whole row is clickable. The clip comes before clickable, so the
 * ripple stays inside the rounded corners.
 */
@Composable
private fun ProfileSettingChevronTile(
    title: String,
    subtitle: String,
    onClick: () -> Unit = {}
) {
    val colors = profileColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(TileCorner)
            .background(MaterialTheme.colorScheme.surface)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(
                text = title,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp
            )
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = subtitle,
                color = colors.textSecondary,
                fontSize = 13.sp
            )
        }
        // The chevron is decorative and has no content description; the row's title text describes
        // the action.
        Icon(
            imageVector = Icons.Default.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onSurface
        )
    }
}

/**
 * Uses a transparent container, and draws both the 1 dp border and the label in deleteRed.
 */
@Composable
private fun DeleteProfileButton(onClick: () -> Unit) {
    val colors = profileColors()
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = Color.Transparent,
            contentColor = colors.deleteRed
        ),
        border = BorderStroke(1.dp, colors.deleteRed)
    ) {
        Text(text = "Delete profile")
    }
}

/**
 * A width of 390 dp is below the 600 dp tablet threshold, so this preview is meant to show the
 * phone column layout.
 */
@Preview(showBackground = true, backgroundColor = 0xFF000000, widthDp = 390, heightDp = 844)
@Composable
private fun EditProfileScreenPreview() {
    AppTheme(isDarkMode = true) {
        EditProfileScreen(
            profile = ViewerProfile(
                id = "1",
                name = "Maria",
                avatarUrl = null,
                isDefaultCreated = false,
                isLocked = false,
                isKidMode = false
            ),
            onCancel = {},
            onDone = { _, _ -> },
            onAvatarEditClick = {},
            onDeleteClick = {}
        )
    }
}

/**
 * The smaller of 744 and 1133 dp is 744, which is at or above 600, so this preview targets the
 * tablet branch.
 */
@Preview(showBackground = true, backgroundColor = 0xFF000000, widthDp = 744, heightDp = 1133, name = "Tablet")
@Composable
private fun EditProfileScreenTabletPreview() {
    // The profile matches the phone preview, so the two previews differ only in layout.
    AppTheme(isDarkMode = true) {
        EditProfileScreen(
            profile = ViewerProfile(
                id = "1",
                name = "Maria",
                avatarUrl = null,
                isDefaultCreated = false,
                isLocked = false,
                isKidMode = false
            ),
            onCancel = {},
            onDone = { _, _ -> },
            onAvatarEditClick = {},
            onDeleteClick = {}
        )
    }
}
