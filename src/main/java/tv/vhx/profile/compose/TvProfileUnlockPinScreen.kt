/*
 * Renders a TV PIN-entry screen for a locked profile and collects a four-digit PIN from a
 * focusable on-screen keypad. The screen composable keeps the typed PIN as local state. It feeds
 * digit and backspace callbacks from TvNumberPad into that state, draws one box per digit, and
 * reports a full PIN through onPinComplete. The caller owns showError and isLoading. An error
 * clears the PIN, and the first edit after an error calls onRetry. Each key is a TvNumpadKey that
 * reacts to D-pad center or Enter. Sizes and colors come from TvProfileDefaults.Pin.
 */
package tv.vhx.profile.compose

import androidx.annotation.StringRes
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.tv.home.explore.TvPreview

/**
 * Full-screen PIN entry view for a locked profile.
 *
 * - Top part (intro + title + boxes + inline error + number pad + cancel) and the footnote
 *   are spread with [Arrangement.SpaceBetween], so the footnote sits at the bottom.
 * - Intro text in the subtitle color, title "Enter PIN for {name}" in white Bold.
 * - 4 rounded boxes. The active box has a 1dp white border, others 50% white.
 *   Filled boxes show a centered white bullet dot. Error: box borders use the error color.
 * - Inline error text under the boxes while [showError] is set; typing or deleting a digit
 *   while the error is shown calls [onRetry].
 * - Number pad: digits 1-9, then "0" under "1" with a wide backspace key next to it,
 *   followed by a full-width cancel key.
 * - Footnote at the bottom.
 *
 * The entered pin is only shown as bullets; [onPinComplete] is called once 4 digits are entered.
 */
@Composable
fun TvProfileUnlockPinScreen(
    profile: ViewerProfile,
    onPinComplete: (pin: String) -> Unit,
    onCancel: () -> Unit,
    showError: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
    @StringRes errorRes: Int = R.string.profiles_pin_access_error,
    isLoading: Boolean = false,
) {
    // Held with remember, so the digits last across recompositions but are lost when the screen
    // leaves composition. PIN_LENGTH caps the length at 4.
    var pin by remember { mutableStateOf("") }
    // Attached only to the "1" key through the modifier passed to TvNumberPad. It has no target
    // while the spinner replaces the pad.
    val keypadFocus = remember { FocusRequester() }

    // Immediately focus number pad "1" when the screen opens,
    // so the user can start typing without first navigating to the keypad.
    LaunchedEffect(isLoading) {
        // Keyed on isLoading, so focus is requested again once loading ends and the pad is back in
        // composition. runCatching swallows the exception requestFocus throws when no focus target
        // is attached.
        if (!isLoading) runCatching { keypadFocus.requestFocus() }
    }
    // Clear the entered PIN when an error is shown.
    LaunchedEffect(showError) { if (showError) pin = "" }
    // Submit as soon as the 4th digit is entered (re-fires only when the user edits the pin again).
    LaunchedEffect(pin) { if (pin.length == PIN_LENGTH) onPinComplete(pin) }

    // SpaceBetween with three children puts the 1dp spacer at the top, the footnote at the bottom
    // and the main block between them.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(bottom = 30.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A nearly empty first child, so SpaceBetween does not pin the main block to the top edge.
        Spacer(
            modifier = Modifier.height(1.dp),
        )

        // Top block: intro, title, boxes, inline error, pad + cancel.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = stringResource(R.string.profiles_pin_access_description_text),
                fontSize = 12.sp,
                color = SubtitleColor,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(10.dp))
            // The profile name is passed as the format argument of the title string.
            Text(
                text = stringResource(R.string.profiles_pin_access_text, profile.name),
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(18.dp))
            // PIN boxes.
            Row(
                horizontalArrangement = Arrangement.spacedBy(PinBoxGap),
                verticalAlignment = Alignment.Top,
            ) {
                // For pin "12": boxes 0 and 1 show a bullet, box 2 is the cursor with a white
                // border, and box 3 has a 50% border. With four digits no box is the cursor.
                repeat(PIN_LENGTH) { index ->
                    val filled = index < pin.length
                    val isCursor = index == pin.length
                    // The error color takes precedence over the cursor and idle colors for every
                    // box.
                    val borderColor = when {
                        showError -> ErrorColor
                        isCursor -> Color.White
                        else -> Color.White.copy(alpha = 0.5f)
                    }
                    Box(
                        contentAlignment = Alignment.Center,
                        modifier = Modifier
                            .width(PinBoxWidth)
                            .height(PinBoxHeight)
                            // 1dp outline, no fill.
                            .border(1.dp, borderColor, RoundedCornerShape(PinBoxCorner))
                            .clip(RoundedCornerShape(PinBoxCorner)),
                    ) {
                        if (filled) {
                            Text(
                                text = "\u2022",
                                color = Color.White,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(12.dp))
            // Composed even when there is no error, so this text keeps its place in the column.
            Text(
                text = if (showError) stringResource(errorRes) else "",
                color = ErrorColor,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )

            Spacer(Modifier.height(12.dp))

            // Number pad + cancel
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(width = KeyWidth * 3 + KeyGap * 2, height = KeyHeight * 5 + KeyGap * 3 + 12.dp),
            ) {
                // While loading, the keypad is removed, so no digits can be entered or deleted.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(48.dp),
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                } else {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        TvNumberPad(
                            onDigit = { digit ->
                                if (pin.length < PIN_LENGTH) {
                                    // onRetry runs before the digit is appended, so the caller can
                                    // drop the error before the PIN is submitted.
                                    if (showError) onRetry()
                                    pin += digit
                                }
                            },
                            onBackspace = {
                                if (pin.isNotEmpty()) {
                                    // As with digits, the first deletion after an error calls
                                    // onRetry. Backspace on an empty PIN does nothing, not even
                                    // onRetry.
                                    if (showError) onRetry()
                                    pin = pin.dropLast(1)
                                }
                            },
                            modifier = Modifier.focusRequester(keypadFocus),
                        )
                        Spacer(Modifier.height(12.dp))
                        // Its width matches the pad width, three keys plus two gaps, so the cancel
                        // key lines up with both pad edges.
                        TvNumpadKey(
                            onClick = onCancel,
                            modifier = Modifier.width(KeyWidth * 3 + KeyGap * 2),
                        ) {
                            Text(
                                text = stringResource(android.R.string.cancel),
                                color = KeyTextColor,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }

        Text(
            text = stringResource(R.string.profiles_pin_access_footnote_text),
            modifier = Modifier.padding(horizontal = 40.dp),
            color = SubtitleColor,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/** Inline numeric pad: 1-9, then "0" under "1" with the backspace key next to it. */
@Composable
private fun TvNumberPad(
    onDigit: (Int) -> Unit,
    onBackspace: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The modifier parameter is not applied to this column. It is used only on the "1" key below.
    Column(verticalArrangement = Arrangement.spacedBy(KeyGap), horizontalAlignment = Alignment.Start) {
        for (row in 0 until 3) {
            Row(horizontalArrangement = Arrangement.spacedBy(KeyGap), verticalAlignment = Alignment.Top) {
                for (col in 1..3) {
                    // Maps rows and columns to phone-style digits. Row 0 gives 1 to 3, row 1 gives
                    // 4 to 6, and row 2, column 3 gives 2*3+3 = 9.
                    val digit = row * 3 + col
                    // Only the key for 1 receives the caller's modifier, which is how the screen's
                    // FocusRequester lands on it.
                    TvNumpadKey(
                        onClick = { onDigit(digit) },
                        modifier = Modifier.size(KeyWidth, KeyHeight).then(if (digit == 1) modifier else Modifier),
                    ) {
                        Text(digit.toString(), color = KeyTextColor, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        // Last row: "0" under "1".
        Row(horizontalArrangement = Arrangement.spacedBy(KeyGap), verticalAlignment = Alignment.Top) {
            TvNumpadKey(
                onClick = { onDigit(0) },
                modifier = Modifier.size(KeyWidth, KeyHeight),
            ) {
                Text("0", color = KeyTextColor, fontSize = 16.sp, fontWeight = FontWeight.Medium)
            }
            // Its width of two keys plus one gap spans columns two and three, so this row is as
            // wide as the rows above it.
            TvNumpadKey(
                onClick = onBackspace,
                modifier = Modifier.size(width = KeyWidth * 2 + KeyGap, height = KeyHeight),
            ) {
                Icon(
                    painter = painterResource(R.drawable.profile_pin_backspace),
                    contentDescription = stringResource(R.string.pin_access_dialog_pin_delete),
                    tint = KeyTextColor
                )
            }
        }
    }
}

/** Single numpad key: dark box, turns white when focused and fires [onClick] on OK/Enter. */
@Composable
private fun TvNumpadKey(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // This source feeds both focusable and collectIsFocusedAsState, so the background tracks D-pad
    // focus.
    val interactionSource = remember { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()

    // clip comes before background, so the fill follows the rounded shape.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(KeyCorner))
            .background(if (isFocused) Color.White else KeyBackground)
            .focusable(interactionSource = interactionSource)
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp &&
                    (event.key == Key.DirectionCenter || event.key == Key.Enter)
                ) {
                    // Acts on key-up of center or Enter and returns true to consume the event.
                    onClick(); true
                } else {
                    // Other keys and key-down events return false, so arrow keys still move focus
                    // between keys.
                    false
                }
            },
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}

// Design-token dimensions and colors.
private val PinBoxWidth = TvProfileDefaults.Pin.PinBoxWidth
/**
 * Each token below is read once from TvProfileDefaults.Pin into a file-level value.
 */
private val PinBoxHeight = TvProfileDefaults.Pin.PinBoxHeight
private val PinBoxCorner = TvProfileDefaults.Pin.PinBoxCorner
private val PinBoxGap = TvProfileDefaults.Pin.PinBoxGap
private val KeyWidth = TvProfileDefaults.Pin.KeyWidth
private val KeyHeight = TvProfileDefaults.Pin.KeyHeight
private val KeyGap = TvProfileDefaults.Pin.KeyGap
private val KeyCorner = TvProfileDefaults.Pin.KeyCorner
private val KeyBackground = TvProfileDefaults.Pin.KeyBackground
/**
 * Internal rather than private, so code elsewhere in the module can use this value.
 */
internal val KeyTextColor = TvProfileDefaults.Pin.KeyTextColor
private val ErrorColor = TvProfileDefaults.Pin.ErrorColor
private val SubtitleColor = TvProfileDefaults.Pin.SubtitleColor
private val CancelBackground = TvProfileDefaults.Pin.CancelBackground

/**
 * Sets the number of boxes, the digit cap and the length that triggers onPinComplete.
 */
private const val PIN_LENGTH = 4

@TvPreview
@Composable
private fun TvProfileUnlockPinScreenPreview() {
    // Previews the normal state: empty PIN, no error, with the keypad shown because isLoading uses
    // its default of false.
    TvProfileUnlockPinScreen(
        ViewerProfile("1", "Ivan", null, isLocked = true),
        onPinComplete = {},
        onCancel = {},
        showError = false,
        onRetry = {},
        modifier = Modifier.background(Color(0xFF141414)),
    )
}

@TvPreview
@Composable
private fun TvProfileUnlockPinScreenErrorPreview() {
    // Previews the error state. The effect on showError clears the PIN, every box uses the error
    // border, and the error text appears under the boxes.
    TvProfileUnlockPinScreen(
        ViewerProfile("1", "Ivan", null, isLocked = true),
        onPinComplete = {},
        onCancel = {},
        showError = true,
        onRetry = {},
        modifier = Modifier.background(Color(0xFF141414)),
    )
}
