/*
 * Builds the TV add-profile and edit-profile screens on one shared two-column form. The left
 * column holds the title, the name field, the action selectors, and a Done action pinned to the
 * bottom; the right column previews the avatar with its badges and the name. Both public screens
 * only choose strings and flags and pass the callbacks through, so the name, avatar and kids flag
 * all stay with the caller. The form itself remembers only whether the empty-name error is
 * visible. The selectors act on a D-pad center or Enter key-up and restyle from their own focus
 * state, and the name field takes focus when the screen first appears.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.tv.home.explore.TvPreview

/**
 * Short aliases of the shared form dimensions. The name field, both selector kinds and the error
 * and description texts all use TvSelectorWidth and the same selector paddings, so they line up as
 * one column.
 */
private val TvSelectorWidth = TvProfileDefaults.Form.selectorWidth
private val TvSelectorCornerRadius = TvProfileDefaults.Form.selectorCornerRadius
private val TvSelectorPaddingHorizontal = TvProfileDefaults.Form.selectorPaddingHorizontal
private val TvSelectorPaddingVertical = TvProfileDefaults.Form.selectorPaddingVertical
private val TvSelectorFontSize = TvProfileDefaults.Form.selectorFontSize
private val TvSelectorSpacing = TvProfileDefaults.Form.selectorSpacing
private val TvAvatarSize = TvProfileDefaults.Form.avatarSize
private val TvAvatarCornerRadius = TvProfileDefaults.Form.avatarCornerRadius
private val TvAvatarNameFontSize = TvProfileDefaults.Form.avatarNameFontSize
private val TvTitleFontSize = TvProfileDefaults.Form.titleFontSize
private val TvSubtitleFontSize = TvProfileDefaults.Form.subtitleFontSize
private val TvKidsDescriptionFontSize = TvProfileDefaults.Form.kidsDescriptionFontSize
private val TvCheckboxSize = TvProfileDefaults.Form.checkboxSize
private val TvCheckboxCornerRadius = TvProfileDefaults.Form.checkboxCornerRadius

/**
 * The Idle and Focused pairs drive the focus styling of all three selector kinds.
 * ColorTextOnFocused is reused as the checkbox border colour while that row is focused.
 */
private val ColorSelectorIdle = TvProfileDefaults.Form.colorSelectorIdle
private val ColorSelectorFocused = TvProfileDefaults.Form.colorSelectorFocused
private val ColorTextOnFocused = TvProfileDefaults.Form.colorTextOnFocused
private val ColorSubtitle = TvProfileDefaults.Form.colorSubtitle
private val ColorKidsDescription = TvProfileDefaults.Form.colorKidsDescription
private val ColorCheckboxBg = TvProfileDefaults.Form.colorCheckboxBg
private val ColorCheckboxBorder = TvProfileDefaults.Form.colorCheckboxBorder
private val ColorAvatarPlaceholder = TvProfileDefaults.Form.colorAvatarPlaceholder

/**
 * Экран создания профиля на ТВ.
 * Два столбца.
 *
 * Левый столбец:
 *  - Заголовок + описание (НАД полем ввода)
 *  - Поле ввода имени
 *  - Change Icon
 *  - For Kids! + описание
 *  - Done (внизу)
 *
 * Правый столбец: аватар с бейджами + имя
 */
@Composable
fun TvAddProfileScreen(
    profileName: String,
    avatarUrl: String?,
    isForKids: Boolean,
    onNameChange: (String) -> Unit,
    onChangeIconClick: () -> Unit,
    onForKidsToggle: () -> Unit,
    onDoneClick: () -> Unit,
    modifier: Modifier = Modifier,
    showForKidsToggle: Boolean = true,
) {
    // Passing nameError turns on blank-name validation for Done. The footer and nameLabel keep
    // their defaults, and the subtitle is formatted with the short app name.
    TvProfileFormScreen(
        title = stringResource(R.string.profiles_add_profile_text),
        subtitle = stringResource(R.string.profiles_add_profile_description_text, stringResource(R.string.appNameShort)),
        profileName = profileName,
        avatarUrl = avatarUrl,
        isForKids = isForKids,
        onNameChange = onNameChange,
        onChangeIconClick = onChangeIconClick,
        onForKidsToggle = onForKidsToggle,
        onDoneClick = onDoneClick,
        modifier = modifier,
        showForKidsToggle = showForKidsToggle,
        nameError = R.string.profiles_empty_name_error,
    )
}

/**
 * Edit variant of the form. The kids checkbox is always hidden and its toggle is a no-op. No
 * nameError is passed, so Done calls onDoneClick even for a blank name. A footer with the short
 * app name appears under Done. Here isForKids only adds the second avatar badge, and showKidsBadge
 * adds the first.
 */
@Composable
fun TvEditProfileScreen(
    profileName: String,
    avatarUrl: String?,
    onNameChange: (String) -> Unit,
    onChangeIconClick: () -> Unit,
    onDoneClick: () -> Unit,
    modifier: Modifier = Modifier,
    isForKids: Boolean = false,
    showKidsBadge: Boolean = false,
) {
    TvProfileFormScreen(
        title = stringResource(R.string.profiles_manage_profile_text),
        subtitle = stringResource(R.string.profiles_manage_profile_description_text, stringResource(R.string.appNameShort)),
        profileName = profileName,
        avatarUrl = avatarUrl,
        isForKids = isForKids,
        onNameChange = onNameChange,
        onChangeIconClick = onChangeIconClick,
        onForKidsToggle = {},
        onDoneClick = onDoneClick,
        modifier = modifier,
        showForKidsToggle = false,
        showKidsBadge = showKidsBadge,
        nameLabel = R.string.profiles_change_name_button,
        footer = stringResource(
            R.string.profiles_edit_unavailable_actions_description_tv_text,
            stringResource(R.string.appNameShort),
        ),
    )
}

/**
 * Shared body for both screens. A non-null nameError both supplies the error text and enables the
 * blank-name check on Done. A null subtitle or footer removes that text entirely, and
 * showKidsBadge and isForKids independently choose which avatar badges appear.
 */
@Composable
private fun TvProfileFormScreen(
    title: String,
    subtitle: String?,
    profileName: String,
    avatarUrl: String?,
    isForKids: Boolean,
    onNameChange: (String) -> Unit,
    onChangeIconClick: () -> Unit,
    onForKidsToggle: () -> Unit,
    onDoneClick: () -> Unit,
    modifier: Modifier = Modifier,
    showForKidsToggle: Boolean = true,
    showKidsBadge: Boolean = false,
    nameError: Int? = null,
    nameLabel: Int = R.string.profile_edit_name_label_text,
    footer: String? = null,
) {
    // Remembered across recompositions. It becomes true only from the Done handler and becomes
    // false only in the effect below.
    var showNameError by remember { mutableStateOf(false) }

    // Keyed on profileName, so this reruns after every edit as well as on first composition.
    // Typing "A" after a failed Done hides the error, but typing only spaces keeps it, because "
    // " is still blank.
    LaunchedEffect(profileName) {
        if (profileName.isNotBlank()) showNameError = false
    }

    // The left column has weight 1f, so it takes whatever width the padded right column leaves.
    // Its SpaceBetween arrangement pushes the Done group to the bottom edge and keeps the title
    // group at the top.
    Row(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 58.dp, vertical = 45.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // ── Левый столбец ──────────────────────────────────────────────
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            // Заголовок + поле + селекторы
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = TvTitleFontSize,
                    fontWeight = FontWeight.Bold,
                )

                // When there is no subtitle, both the 16dp spacer and the text are skipped, so the
                // name field sits 34dp under the title.
                if (subtitle != null) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Text(
                        text = subtitle,
                        color = ColorSubtitle,
                        fontSize = TvSubtitleFontSize,
                    )
                }

                Spacer(modifier = Modifier.height(34.dp))

                Column(
                    verticalArrangement = Arrangement.spacedBy(TvSelectorSpacing),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // First item in the column and the only one that requests focus on its own, so
                    // the screen opens ready for typing.
                    TvNameInputItem(
                        value = profileName,
                        onValueChange = onNameChange,
                        placeholder = stringResource(nameLabel),
                    )

                    // Both conditions are needed: the edit screen passes no nameError and never
                    // shows this. On the add screen it appears only after Done was pressed with a
                    // blank name. The fixed width makes long messages wrap under the field.
                    if (showNameError && nameError != null) {
                        Text(
                            text = stringResource(nameError),
                            modifier = Modifier.width(TvSelectorWidth),
                            color = TvProfileDefaults.Pin.ErrorColor,
                            fontSize = TvKidsDescriptionFontSize,
                        )
                    }

                    TvSelectorItem(
                        text = stringResource(R.string.profiles_change_icon_button),
                        onClick = onChangeIconClick,
                    )

                    // The checkbox and its description are shown or hidden together. On the edit
                    // screen this is always false.
                    if (showForKidsToggle) {
                        TvCheckboxSelectorItem(
                            text = stringResource(R.string.profiles_for_kids_text),
                            checked = isForKids,
                            onClick = onForKidsToggle,
                        )

                        Text(
                            text = stringResource(R.string.profiles_for_kids_description_text),
                            modifier = Modifier.width(TvSelectorWidth),
                            color = ColorKidsDescription,
                            fontSize = TvKidsDescriptionFontSize,
                        )
                    }

                    // Done внизу экрана
                }
            }
            // Bottom group; the parent SpaceBetween anchors it to the bottom of the left column.
            Column(
                verticalArrangement = Arrangement.spacedBy(TvSelectorSpacing),
                horizontalAlignment = Alignment.Start,
            ) {
                // Done validates before forwarding. On the add screen, a name of "" or "  " sets
                // showNameError and skips onDoneClick. On the edit screen nameError is null, so
                // every press calls onDoneClick.
                TvSelectorItem(
                    text = stringResource(R.string.profile_selection_done_button),
                    onClick = {
                        if (nameError != null && profileName.isBlank()) showNameError = true
                        else onDoneClick()
                    },
                )
                if (footer != null) {
                    Text(
                        text = footer,
                        modifier = Modifier.width(TvSelectorWidth),
                        color = TvProfileDefaults.Form.colorFooterText,
                        fontSize = TvProfileDefaults.Form.footerTextFontSize,
                    )
                }
            }
        }

        // ── Правый столбец ─────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .padding(end = 80.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Fixed-size square. The inner box clips only the image to the rounded corners, and
            // the badge row is layered over it at the bottom-end corner.
            Box(modifier = Modifier.size(TvAvatarSize)) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(RoundedCornerShape(TvAvatarCornerRadius)),
                ) {
                    // LocalInspectionMode is true in previews, where a flat placeholder is drawn
                    // instead of loading an image.
                    if (LocalInspectionMode.current) {
                        Box(modifier = Modifier.fillMaxSize().background(ColorAvatarPlaceholder))
                    } else {
                        // A null or failing avatarUrl leaves the placeholder colour visible. Crop
                        // fills the square without letterboxing.
                        AsyncImage(
                            model = avatarUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            placeholder = ColorPainter(ColorAvatarPlaceholder),
                            error = ColorPainter(ColorAvatarPlaceholder),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                // The badge row is built only when at least one badge applies. When both apply,
                // the kids badge comes first and the Zeese badge second, 6dp apart.
                if (showKidsBadge || isForKids) {
                    Row(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        if (showKidsBadge) TvAvatarBadge { KidsIcon(size = 14.dp) }
                        if (isForKids) TvAvatarBadge { ZeeseIcon(size = 14.dp) }
                    }
                }
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Mirrors the field live, since it reads the same profileName. An empty name renders
            // as empty text under the avatar.
            Text(
                text = profileName,
                color = Color.White,
                fontSize = TvAvatarNameFontSize,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Фокусируемое поле ввода имени в стиле TV-селектора.
 */
@Composable
private fun TvNameInputItem(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // Handing this interaction source to BasicTextField lets the field's own focus drive the
    // colours below.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val backgroundColor = if (isFocused) ColorSelectorFocused else ColorSelectorIdle
    val textColor = if (isFocused) ColorTextOnFocused else Color.White
    val focusRequester = remember { FocusRequester() }

    // Keyed on Unit, so focus is requested once when the field enters composition, not again on
    // each keystroke or recomposition.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // The caller's modifier styles the decoration box, while the focus requester sits on the text
    // field itself. The box draws the selector background, and the field supplies the editable
    // text and cursor.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.focusRequester(focusRequester),
        textStyle = TextStyle(color = textColor, fontSize = TvSelectorFontSize, fontWeight = FontWeight.Bold),
        singleLine = true,
        interactionSource = interactionSource,
        cursorBrush = SolidColor(textColor),
        decorationBox = { innerTextField ->
            Box(
                modifier = modifier
                    .width(TvSelectorWidth)
                    .clip(RoundedCornerShape(TvSelectorCornerRadius))
                    .background(backgroundColor)
                    .padding(horizontal = TvSelectorPaddingHorizontal, vertical = TvSelectorPaddingVertical),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn at half the current text alpha, only while the value is
                // empty. The inner field is still laid over it, so the cursor stays visible.
                if (value.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = textColor.copy(alpha = 0.5f),
                        fontSize = TvSelectorFontSize,
                        fontWeight = FontWeight.Bold,
                    )
                }
                innerTextField()
            }
        },
    )
}

/**
 * Фокусируемый пункт селектора с текстом.
 * При фокусе меняет цвет фона и текста.
 */
@Composable
private fun TvSelectorItem(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same focus-to-colour pattern as the name field, but focus comes from focusable() instead of
    // a text field.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val backgroundColor = if (isFocused) ColorSelectorFocused else ColorSelectorIdle
    val textColor = if (isFocused) ColorTextOnFocused else Color.White

    // Modifier order matters here. Clip comes before background so the fill is rounded, and
    // padding comes last so it sits inside the coloured area. The key handler only receives events
    // while this box holds focus.
    Box(
        modifier = modifier
            .width(TvSelectorWidth)
            .clip(RoundedCornerShape(TvSelectorCornerRadius))
            .background(backgroundColor)
            .focusable(interactionSource = interactionSource)
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // Only a KeyUp of center or Enter fires and is consumed. KeyDown events and
                    // every other key return false, so D-pad moves still shift focus and onClick
                    // runs once per press.
                    onClick()
                    true
                } else false
            }
            .padding(horizontal = TvSelectorPaddingHorizontal, vertical = TvSelectorPaddingVertical),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            color = textColor,
            fontSize = TvSelectorFontSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Small fixed 36dp square with a translucent white fill; the icon passed as content is centered
 * inside it.
 */
@Composable
private fun TvAvatarBadge(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .size(36.dp)
            .background(Color(0xCCFFFFFF)),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

/**
 * Фокусируемый пункт с чекбоксом + текст.
 * При фокусе меняет цвет фона, текста и рамки чекбокса.
 * Весь пункт кликабелен.
 */
@Composable
private fun TvCheckboxSelectorItem(
    text: String,
    checked: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Same focus handling as TvSelectorItem, with a third colour for the checkbox border.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    val backgroundColor = if (isFocused) ColorSelectorFocused else ColorSelectorIdle
    val textColor = if (isFocused) ColorTextOnFocused else Color.White
    val borderColor = if (isFocused) ColorTextOnFocused else ColorCheckboxBorder

    // Focus and key handling sit on the whole row, so pressing center or Enter anywhere on it
    // calls onClick. The checkbox box itself is not separately focusable.
    Row(
        modifier = modifier
            .width(TvSelectorWidth)
            .clip(RoundedCornerShape(TvSelectorCornerRadius))
            .background(backgroundColor)
            .focusable(interactionSource = interactionSource)
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) { onClick(); true } else false
            }
            .padding(horizontal = TvSelectorPaddingHorizontal, vertical = TvSelectorPaddingVertical),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(TvCheckboxSize)
                .clip(RoundedCornerShape(TvCheckboxCornerRadius))
                .background(ColorCheckboxBg)
                .border(1.dp, borderColor, RoundedCornerShape(TvCheckboxCornerRadius)),
            contentAlignment = Alignment.Center,
        ) {
            // The check icon draws only when checked; otherwise the box is empty apart from its
            // background and border.
            if (checked) {
                Icon(
                    imageVector = Icons.Default.Check,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                    tint = Color.White,
                )
            }
        }

        Text(
            text = text,
            color = textColor,
            fontSize = TvSelectorFontSize,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * With isForKids true, this preview shows the checked box and the Zeese badge, while the avatar
 * uses the inspection-mode placeholder.
 */
@TvPreview
@Composable
private fun TvAddProfileScreenPreview() {
    TvAddProfileScreen(
        profileName = "Jordan",
        avatarUrl = null,
        isForKids = true,
        onNameChange = {},
        onChangeIconClick = {},
        onForKidsToggle = {},
        onDoneClick = {},
        modifier = Modifier.background(Color(0xFF141414)),
    )
}

/**
 * An empty name shows the placeholder label. The error stays hidden because showNameError only
 * turns on after Done is pressed.
 */
@TvPreview
@Composable
private fun TvAddProfileScreenEmptyPreview() {
    TvAddProfileScreen(
        profileName = "",
        avatarUrl = null,
        isForKids = false,
        onNameChange = {},
        onChangeIconClick = {},
        onForKidsToggle = {},
        onDoneClick = {},
        modifier = Modifier.background(Color(0xFF141414)),
    )
}

/**
 * Uses the edit defaults: no badges, no kids checkbox, and the footer text under Done.
 */
@TvPreview
@Composable
private fun TvEditProfileScreenPreview() {
    TvEditProfileScreen(
        profileName = "Casey",
        avatarUrl = null,
        onNameChange = {},
        onChangeIconClick = {},
        onDoneClick = {},
        modifier = Modifier.background(Color(0xFF141414)),
    )
}
