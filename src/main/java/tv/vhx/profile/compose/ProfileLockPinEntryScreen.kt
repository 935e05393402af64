/*
 * Shows a four-digit PIN entry screen for a viewer profile. A hidden text field takes keyboard
 * input, and four boxes show the digits typed so far. ProfileLockPinEntryScreen owns the pin
 * state, accepts only input of up to four digits, and clears the pin when showError turns true. It
 * passes the pin down to PinEntryBody, which only displays it and offers a submit button. The pin
 * reaches onPinComplete either from the keyboard's Done action or from that button, and both paths
 * require exactly four digits and no loading in progress.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.ui.AppTheme

/**
 * The caller owns the error and loading flags. While showError is true, the first non-empty input
 * calls onErrorDismissed, but the screen never resets showError itself. Screens whose smallest
 * width is 600dp or more get a centered fixed-width layout, and smaller screens get a full-height
 * column.
 */
@Composable
fun ProfileLockPinEntryScreen(
    modifier: Modifier = Modifier,
    profile: ViewerProfile,
    onBack: () -> Unit,
    onPinComplete: (String) -> Unit,
    showError: Boolean = false,
    onErrorDismissed: () -> Unit = {},
    isLoading: Boolean = false,
) {
    // Holds only ASCII-or-Unicode digits, between zero and four characters long, because
    // onPinChange drops any change that breaks either rule.
    var pin by remember { mutableStateOf("") }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600

    // Keyed on Unit, so it runs once when the screen enters composition and focuses the hidden
    // field without re-running on recomposition.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
    }

    // Re-runs whenever showError changes, but clears the pin only when the flag becomes true, so
    // the user starts the retry from four empty boxes.
    LaunchedEffect(showError) {
        if (showError) {
            pin = ""
        }
    }

    // Keyed on isLoading and onPinComplete so the action sees their current values. pin is read
    // through the state delegate when the action runs, so it needs no key. With "123", Done does
    // nothing, and with "1234" it calls onPinComplete("1234").
    val submitPin: KeyboardActionScope.() -> Unit = remember(isLoading, onPinComplete) {
        {
            if (pin.length == 4 && !isLoading) {
                onPinComplete(pin)
            }
        }
    }

    // A 1dp, fully transparent field stays in the layout and can take focus and IME input while
    // drawing nothing visible. The focusRequester links it to the focus requests made at launch
    // and on taps.
    val pinInputModifier = Modifier
        .size(1.dp)
        .alpha(0f)
        .focusRequester(focusRequester)

    // A bad change is rejected whole rather than trimmed. Pasting "12345" or typing "12a" leaves
    // the pin as it was, and every change is ignored while loading. Suppose an error is showing
    // and the pin was just cleared: typing "7" calls onErrorDismissed, then sets the pin to "7".
    // Deleting down to "" is accepted but does not dismiss the error.
    val onPinChange: (String) -> Unit = remember(isLoading, showError, onErrorDismissed) {
        { newValue ->
            if (!isLoading && newValue.length <= 4 && newValue.all { it.isDigit() }) {
                if (showError && newValue.isNotEmpty()) onErrorDismissed()
                pin = newValue
            }
        }
    }

    // Invisible field that receives keyboard input; the digit boxes below render its value.
    BasicTextField(
        value = pin,
        onValueChange = onPinChange,
        modifier = pinInputModifier,
        enabled = !isLoading,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = submitPin),
        singleLine = true,
    )

    val interactionSource = remember { MutableInteractionSource() }
    // Tapping the screen refocuses the hidden field and reopens the keyboard. indication = null
    // suppresses the ripple, since the whole screen is the tap target.
    val focusBoxModifier = Modifier.clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = {
            focusRequester.requestFocus()
            keyboardController?.show()
        },
    )

    if (isTablet) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .statusBarsPadding()
                .imePadding()
                .then(focusBoxModifier),
        ) {
            // The top bar is aligned to the top and the body to the center of the same Box. The
            // body's position therefore does not depend on the bar's height.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            ) {
                ProfileLockTopBar(
                    title = stringResource(R.string.profiles_pin_add_pin_title_text),
                    onBack = onBack,
                )
            }

            // The body gets a fixed 400dp width so the button's fillMaxWidth stays that wide on
            // large screens.
            PinEntryBody(
                profile = profile,
                pin = pin,
                showError = showError,
                isLoading = isLoading,
                onPinComplete = onPinComplete,
                modifier = Modifier
                    .width(400.dp)
                    .align(Alignment.Center),
            )
        }
    } else {
        // focusBoxModifier comes after the horizontal padding, so taps on the 24dp side margins do
        // not reopen the keyboard.
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .statusBarsPadding()
                .imePadding()
                .padding(horizontal = 24.dp)
                .then(focusBoxModifier),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))

            ProfileLockTopBar(
                title = stringResource(R.string.profiles_pin_add_pin_title_text),
                onBack = onBack,
            )

            // This spacer and the one below split the leftover height equally, centering the body
            // vertically under the top bar. imePadding shrinks that leftover space while the
            // keyboard is open.
            Spacer(Modifier.weight(1f))

            PinEntryBody(
                profile = profile,
                pin = pin,
                showError = showError,
                isLoading = isLoading,
                onPinComplete = onPinComplete,
            )

            Spacer(Modifier.weight(1f))
        }
    }

}

/**
 * Stateless: it renders whatever pin it is given, and its button passes that same pin to
 * onPinComplete.
 */
@Composable
private fun PinEntryBody(
    profile: ViewerProfile,
    pin: String,
    showError: Boolean,
    isLoading: Boolean,
    onPinComplete: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = profileColors()

    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val avatarShape = RoundedCornerShape(12.dp)
        // In previews a plain rounded box in the badge color is drawn instead of loading the
        // avatar from avatarUrl.
        if (LocalInspectionMode.current) {
            Box(
                modifier = Modifier
                    .size(120.dp)
                    .clip(avatarShape)
                    .background(colors.badgeBackground),
            )
        } else {
            // The placeholder and the error image use the same badge color, so a failed or empty
            // URL looks the same as an image that is still loading.
            AsyncImage(
                model = profile.avatarUrl,
                contentDescription = profile.name,
                modifier = Modifier
                    .size(120.dp)
                    .clip(avatarShape),
                placeholder = ColorPainter(colors.badgeBackground),
                error = ColorPainter(colors.badgeBackground),
                contentScale = ContentScale.Crop,
            )
        }

        Spacer(Modifier.height(12.dp))

        Text(
            text = stringResource(R.string.profiles_pin_for_profile_name_text, profile.name),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(Modifier.height(16.dp))

        Text(
            text = stringResource(R.string.profiles_pin_add_pin_description_text),
            color = colors.textSecondary,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(32.dp))

        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Four boxes are drawn whatever the pin's length. getOrNull returns null past the end
            // of the pin, so for a pin of "37" only the first two boxes show digits.
            repeat(4) { index ->
                val digit = pin.getOrNull(index)
                Box(
                    modifier = Modifier
                        .border(2.dp, colors.textDimmed, RoundedCornerShape(8.dp))
                        .width(48.dp)
                        .height(64.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    if (digit != null) {
                        Text(
                            text = digit.toString(),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }

        // The error line appears only while showError is true. Because the pin is cleared at that
        // moment, it shows above four empty boxes until the user types.
        if (showError) {
            Spacer(Modifier.height(16.dp))
            Text(
                text = stringResource(R.string.profiles_pin_must_be_4_numbers_error),
                color = colors.wrongPin,
                fontSize = 14.sp,
            )
        }

        Spacer(Modifier.height(32.dp))

        // The enabled condition matches the guard in submitPin. The button therefore submits only
        // a four-digit pin and is inactive during loading.
        Button(
            onClick = { onPinComplete(pin) },
            modifier = Modifier.fillMaxWidth(),
            enabled = pin.length == 4 && !isLoading,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = colors.submitBackground,
                contentColor = Color.Black,
                disabledContainerColor = colors.submitDisabledBackground,
                disabledContentColor = colors.submitDisabledText,
            ),
        ) {
            Text(
                text = stringResource(R.string.btn_submit_text),
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // The progress indicator is added below the button only while loading, when the input
        // field and the button are also disabled.
        if (isLoading) {
            Spacer(Modifier.height(16.dp))
            CircularProgressIndicator(color = MaterialTheme.colorScheme.onSurface)
        }
    }
}

/**
 * Renders the screen at the default preview size with the default flags, so no error or loading
 * state is shown.
 */
@Preview
@Composable
private fun ProfileLockPinEntryScreenPreview() {
    AppTheme(true) {
        ProfileLockPinEntryScreen(
            profile = ViewerProfile(
                id = "1",
                name = "Child Profile",
                avatarUrl = "",
                isKidMode = true,
            ),
            onBack = {},
            onPinComplete = {},
        )
    }
}

/**
 * Same content as the phone preview, given an 800 by 600 dp canvas to view the screen at a larger
 * size.
 */
@Preview(widthDp = 800, heightDp = 600)
@Composable
private fun ProfileLockPinEntryScreenTabletPreview() {
    AppTheme(true) {
        ProfileLockPinEntryScreen(
            profile = ViewerProfile(
                id = "1",
                name = "Child Profile",
                avatarUrl = "",
                isKidMode = true,
            ),
            onBack = {},
            onPinComplete = {},
        )
    }
}
