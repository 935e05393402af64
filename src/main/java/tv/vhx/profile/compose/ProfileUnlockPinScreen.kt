/*
 * Shows a four-digit PIN entry screen for unlocking a viewer profile. It keeps the typed digits in
 * local state and submits them through onPinComplete as soon as four are entered. A hidden
 * BasicTextField takes the keyboard input, and its decoration box draws four slots that track the
 * current pin length. The caller owns verification: it drives showError, isLoading and
 * pinResetKey, and effects react to each one, either by clearing the local pin or by blocking
 * input. Focus starts on the heading when touch exploration is on and on the text field otherwise,
 * and tapping the column background returns focus to the field.
 */
package tv.vhx.profile.compose

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.ui.AppTheme

@Composable
fun ProfileUnlockPinScreen(
    modifier: Modifier = Modifier,
    profile: ViewerProfile,
    onBack: () -> Unit,
    onPinComplete: (String) -> Unit,
    showError: Boolean,
    onRetry: () -> Unit,
    onForgotPin: () -> Unit = {},
    isLoading: Boolean = false,
    pinResetKey: Int = 0,
    showForgotPin: Boolean = true,
) {
    // The single source for the digits shown and submitted; onValueChange keeps it to at most four
    // digits, and several effects below reset it to empty.
    var pin by remember { mutableStateOf("") }
    val pinFocusRequester = remember { FocusRequester() }
    // Points at the heading text, so screen-reader users reach the prompt before the input.
    val alertFocusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val colors = profileColors()

    val context = LocalContext.current
    // Read once, because remember has no keys; toggling touch exploration while the screen is
    // shown does not change which element gets initial focus.
    val isTouchExplorationEnabled = remember {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
        am.isTouchExplorationEnabled
    }

    // Keyed on Unit, so it runs only when the screen first enters composition.
    LaunchedEffect(Unit) {
        if (isTouchExplorationEnabled) {
            alertFocusRequester.requestFocus()
        } else {
            pinFocusRequester.requestFocus()
        }
    }

    // Clear PIN when an error first appears
    LaunchedEffect(showError) {
        // Reruns whenever showError changes, but clears only on the change to true; when onRetry
        // later leads the caller to drop the error, the effect runs again and leaves the pin
        // alone.
        if (showError) pin = ""
    }

    // Clear PIN when reset requested
    LaunchedEffect(pinResetKey) {
        // Keyed on the value, so each reset needs a new positive number: changing it from 1 to 2
        // clears the pin, while passing 2 again does nothing, and the default 0 never clears.
        if (pinResetKey > 0) pin = ""
    }

    // Auto-submit when PIN is complete
    LaunchedEffect(pin) {
        // Fires on every pin change; typing the fourth digit turns "123" into "1234" and submits
        // it once. A cleared pin has length 0 and is never submitted.
        if (!isLoading && pin.length == 4) {
            onPinComplete(pin)
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(horizontal = 24.dp)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            ) {
                // keyboardController can be null, and the safe call then skips showing the
                // keyboard, though focus still moves.
                pinFocusRequester.requestFocus()
                keyboardController?.show()
            },
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Spacer(Modifier.height(16.dp))

        // Passes an empty title, so the top bar here serves only for back navigation.
        ProfileLockTopBar("", onBack)

        Spacer(Modifier.height(48.dp))

        val avatarShape = RoundedCornerShape(24.dp)
        // Preview and inspection tools draw a plain rounded box in place of AsyncImage, so no
        // image load is attempted.
        if (LocalInspectionMode.current) {
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .clip(avatarShape)
                    .background(colors.badgeBackground),
            )
        } else {
            AsyncImage(
                model = profile.avatarUrl,
                contentDescription = profile.name,
                modifier = Modifier
                    .size(108.dp)
                    .clip(avatarShape),
                contentScale = ContentScale.Crop,
                placeholder = ColorPainter(colors.badgeBackground),
                error = ColorPainter(colors.badgeBackground),
            )
        }

        Spacer(Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.profiles_pin_access_text, profile.name),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .focusRequester(alertFocusRequester)
                .focusable()
                .semantics { heading() },
        )

        Spacer(Modifier.height(32.dp))

        // Hidden BasicTextField for keyboard input — invisible, just captures focus
        BasicTextField(
            value = pin,
            onValueChange = { newValue ->
                if (!isLoading && newValue.length <= 4 && newValue.all { it.isDigit() }) {
                    // Clear error on first digit of retry
                    if (showError && newValue.isNotEmpty()) {
                        // Signals the caller on the first digit typed while the error is still
                        // shown; deleting down to empty does not trigger it.
                        onRetry()
                    }
                    pin = newValue
                }
            },
            textStyle = TextStyle(color = Color.Transparent),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            cursorBrush = SolidColor(Color.Transparent),
            decorationBox = { innerTextField ->
                // Zero-size wrapper keeps the text field focusable while hidden
                Box(modifier = Modifier.size(0.dp)) {
                    // The field only takes input if innerTextField is composed, so it is kept
                    // inside a zero-size box instead of being left out.
                    innerTextField()
                }

                // Visual PIN dots with outlined borders
                val focusColor = MaterialTheme.colorScheme.primary
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The slot count matches the four-digit limit in onValueChange and the
                    // auto-submit check, so all three have to change together.
                    repeat(4) { index ->
                        val isFilled = index < pin.length
                        // With pin "12", slots 0 and 1 are filled and take dotFilled borders,
                        // while slots 2 and 3 keep the primary-color border.
                        val borderColor = when {
                            isFilled -> colors.dotFilled
                            else -> focusColor
                        }
                        val dotShape = RoundedCornerShape(8.dp)
                        Box(
                            modifier = Modifier
                                .size(48.dp)
                                .clip(dotShape)
                                .then(
                                    if (!isFilled) {
                                        // Empty slots get the badge background, and filled slots
                                        // stay unfilled behind a centered dot.
                                        Modifier.background(colors.badgeBackground)
                                    } else {
                                        Modifier
                                    },
                                )
                                .border(
                                    width = 2.dp,
                                    color = borderColor,
                                    shape = dotShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            if (isFilled) {
                                // The circle is the only mark of a typed digit, because the
                                // field's own text is transparent.
                                Box(
                                    modifier = Modifier
                                        .size(12.dp)
                                        .clip(androidx.compose.foundation.shape.CircleShape)
                                        .background(MaterialTheme.colorScheme.onSurface),
                                )
                            }
                        }
                    }
                }
            },
            modifier = Modifier.focusRequester(pinFocusRequester),
        )

        // The error text below is always laid out, so this gap stays fixed whether or not the
        // error shows.
        Spacer(Modifier.height(8.dp))

        // Always occupies its space so .alpha() toggle doesn't shift the dots
        Text(
            text = stringResource(R.string.profiles_pin_access_error),
            color = colors.codeError,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .alpha(if (showError) 1f else 0f),
        )

        // When false, both the link and its spacer are left out, so the spinner moves up.
        if (showForgotPin) {
            Spacer(Modifier.height(16.dp))

            // Passed along with indication = null, so tapping the link shows no ripple.
            val forgotInteraction = remember { MutableInteractionSource() }
            Text(
                text = stringResource(R.string.profiles_pin_forgot_pin_button),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                modifier = Modifier.clickable(
                    interactionSource = forgotInteraction,
                    indication = null,
                    enabled = !isLoading,
                    onClick = onForgotPin,
                ),
            )
        }

        // Shown below the error text and the forgot-PIN link; input is also blocked by the
        // isLoading checks above.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = MaterialTheme.colorScheme.onSurface,
                strokeWidth = 2.dp,
            )
        }
    }
}

@Preview(name = "Locked Profile PIN Entry", device = "spec:width=1920px,height=1080px,dpi=240")
@Composable
private fun ProfileUnlockPinScreenPreview() {
    AppTheme(true) {
        // Only the required arguments are given, so the defaults apply: not loading, reset key 0,
        // forgot-PIN link shown, and an empty forgot-PIN handler.
        ProfileUnlockPinScreen(
            profile = sampleProfiles[0],
            onBack = {},
            onPinComplete = {},
            showError = false,
            onRetry = {},
        )
    }
}
