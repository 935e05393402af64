/*
 * Shows a modal verification overlay where the viewer picks a method, then enters either a
 * six-digit emailed code or the account PIN. ProfileVerificationChallengeScreen keeps the current
 * phase in remembered state and switches between IdentityCard, CodeCard and, when a profile is
 * supplied, ProfileUnlockPinScreen. No code or PIN is checked here: every result goes out through
 * caller callbacks, and the caller drives loading and error display through isPinLoading,
 * isPinError and isCodeError. CodeCard keeps the digits in a hidden text field, draws them as six
 * boxes, runs a 60-second resend countdown and can fill itself from a clipboard code when the
 * window regains focus. getClipboardOtp parses the clipboard, and NeedHelpText adds the help link
 * under both cards.
 */
package tv.vhx.profile.compose

import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.vhx.R
import tv.vhx.profile.ViewerProfile
import tv.vhx.support.ZendeskHelper
import tv.vhx.ui.AppTheme

/**
 * Full-screen verification challenge overlay for profile PIN verification.
 *
 * Presents options for the user to verify they're the account holder:
 * - Receive a security code via email
 * - Enter the account PIN directly
 *
 * If email is selected, transitions to email code entry (phase 2).
 * If main PIN is selected, transitions to PIN entry (phase 3).
 * The dismiss button (X) closes the entire overlay.
 *
 * @param email email address to display as the code delivery target
 * @param onDismiss callback when the X button is tapped
 * @param onVerified callback with the entered 6-digit code when verification is submitted
 * @param onResend callback when the resend button is tapped (phase 2)
 * @param onMainPinClick callback when main PIN option is tapped (phase 1 -> phase 3 transition)
 */
@Composable
fun ProfileVerificationChallengeScreen(
    modifier: Modifier = Modifier,
    email: String,
    onDismiss: () -> Unit,
    onVerified: (code: String) -> Unit,
    onResend: () -> Unit = {},
    onEmailSelected: () -> Unit = {},
    showMainPinOption: Boolean = false,
    profile: ViewerProfile? = null,
    onMainPinClick: () -> Unit = {},
    onPinVerified: (pin: String) -> Unit = {},
    isPinLoading: Boolean = false,
    onForgotPin: () -> Unit = {},
    isPinError: Boolean = false,
    isCodeError: Boolean = false,
    onErrorCleared: () -> Unit = {}
) {
    // Starts at IDENTITY. The email option moves it to CODE, the main PIN option moves it to
    // MAIN_PIN_ENTRY, and onBack from the PIN screen is the only way back to IDENTITY. Nothing in
    // CodeCard changes it. Because it uses remember rather than rememberSaveable, a configuration
    // change or a new composition of this screen resets it to IDENTITY.
    var phase by remember { mutableStateOf(Phase.IDENTITY) }

    // On compact (phone) the card fills the screen width with horizontal padding.
    // On larger screens (600 dp+) it is capped at 460 dp.
    val isCompact = LocalConfiguration.current.smallestScreenWidthDp < 600
    // Both cards receive this modifier, and it replaces their own default horizontal padding, so
    // the two phases always share one width rule.
    val cardPaddingModifier = if (isCompact) {
        Modifier.padding(horizontal = 24.dp)
    } else {
        Modifier.width(460.dp)
    }

    // Phase 3: Main PIN entry — replaces the entire overlay with ProfileUnlockPinScreen
    if (phase == Phase.MAIN_PIN_ENTRY && profile != null) {
        // Drawn instead of the scrim and cards, so the PIN screen controls its own full-screen
        // layout. Its error and loading state come straight from the caller's flags, and a retry
        // is reported through the same onErrorCleared the code card uses.
        ProfileUnlockPinScreen(
            profile = profile,
            onBack = { phase = Phase.IDENTITY },
            onPinComplete = onPinVerified,
            isLoading = isPinLoading,
            onForgotPin = onForgotPin,
            showError = isPinError,
            onRetry = onErrorCleared
        )
        // Returning here skips the Box below, so the scrim and its tap-absorbing clickable are not
        // composed while the PIN screen is showing.
        return
    }

    val dismissInteractionSource = remember { MutableInteractionSource() }

    // imePadding shrinks the box by the keyboard inset, so the centred card moves up and stays
    // above the on-screen keyboard in the code phase.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(profileColors().scrimOverlay)
            .imePadding()
            .clickable(
                interactionSource = dismissInteractionSource,
                indication = null,
                onClick = { /* consume taps to prevent passthrough */ }
            ),
        contentAlignment = Alignment.Center
    ) {
        // The when is exhaustive over the three phases used here. The cards it shows are children
        // of the same Box, so switching phase disposes the old card together with its remembered
        // state.
        when (phase) {
            Phase.IDENTITY -> {
                // The caller's onEmailSelected runs before the phase flips. The code card, its
                // focus request and its 60-second countdown start only on the following
                // composition.
                IdentityCard(
                    modifier = cardPaddingModifier,
                    email = email,
                    onDismiss = onDismiss,
                    onEmailSelected = {
                        onEmailSelected()
                        phase = Phase.CODE
                    },
                    showMainPinOption = showMainPinOption,
                    onMainPinClick = {
                        onMainPinClick()
                        phase = Phase.MAIN_PIN_ENTRY
                    }
                )
            }
            Phase.CODE -> {
                // All state inside CodeCard (typed code, countdown, clipboard baseline) lives only
                // while the phase stays CODE; leaving and re-entering it starts fresh at 60 s with
                // an empty code.
                CodeCard(
                    modifier = cardPaddingModifier,
                    email = email,
                    onDismiss = onDismiss,
                    onVerified = onVerified,
                    onResend = onResend,
                    showError = isCodeError,
                    onErrorCleared = onErrorCleared
                )
            }
            // Reached only when profile is null, because the early return handles the non-null
            // case. The box then holds no card, and only the scrim is shown.
            Phase.MAIN_PIN_ENTRY -> { /* handled above */ }
        }
    }
}

// ── Phase 1: Identity card ──────────────────────────────────────────────────

@Composable
private fun IdentityCard(
    modifier: Modifier = Modifier.padding(horizontal = 24.dp),
    email: String,
    onDismiss: () -> Unit,
    onEmailSelected: () -> Unit,
    showMainPinOption: Boolean = false,
    onMainPinClick: () -> Unit = {}
) {
    val colors = profileColors()
    // Only the empty clickable below uses this source. Passing indication = null keeps taps on
    // blank card areas from showing a ripple.
    val cardInteractionSource = remember { MutableInteractionSource() }

    // The empty clickable absorbs taps on the card's background, so they never reach the scrim
    // behind the card.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(
                interactionSource = cardInteractionSource,
                indication = null,
                onClick = { }
            )
            .padding(20.dp)
    ) {
        // Title row with close button
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            // The 32 dp end padding keeps a long title clear of the 24 dp close icon aligned to
            // the top end of the same Box.
            Text(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(end = 32.dp),
                text = stringResource(R.string.profiles_identity_verification_title_text),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            // Tapping the icon calls onDismiss directly and leaves the phase as it is; closing the
            // overlay is up to the caller.
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.general_actions_close_button),
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.TopEnd)
                    .clickable(onClick = onDismiss),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = stringResource(R.string.profiles_identity_verification_subtitle_text),
            color = colors.textSecondary,
            fontSize = 14.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Email option
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .border(1.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(8.dp))
                .clip(RoundedCornerShape(8.dp))
                .clickable(onClick = onEmailSelected)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_envelope),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurface
            )

            Spacer(modifier = Modifier.width(12.dp))

            // weight(1f) gives the label column all the width left after the icon and spacer, so a
            // long email wraps inside the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = stringResource(R.string.profiles_identity_verification_email_code_text),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                // The email is shown exactly as passed in; the preview, for example, passes an
                // already masked address.
                Text(
                    text = email,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 12.sp
                )
            }
        }

        // Main PIN option (only shown when showMainPinOption is set)
        if (showMainPinOption) {
            Spacer(modifier = Modifier.height(12.dp))

            // Built like the email row, but it runs onMainPinClick, which here both notifies the
            // caller and switches the phase to MAIN_PIN_ENTRY.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(1.dp, MaterialTheme.colorScheme.onSurface, RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onMainPinClick)
                    .padding(horizontal = 12.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_lock_open),
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurface
                )

                Spacer(modifier = Modifier.width(12.dp))

                Text(
                    text = stringResource(R.string.profiles_identity_verification_main_pin_text),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(20.dp))

        // The same help link as in CodeCard, placed below the options.
        NeedHelpText()
    }
}

// ── Phase 2: Code entry card ────────────────────────────────────────────────

@Composable
private fun CodeCard(
    modifier: Modifier = Modifier.padding(horizontal = 24.dp),
    email: String,
    onDismiss: () -> Unit,
    onVerified: (code: String) -> Unit,
    onResend: () -> Unit,
    showError: Boolean = false,
    onErrorCleared: () -> Unit = {}
) {
    /** Snapshot of the clipboard OTP captured at the first window-focus event,
     *  so we skip codes that were already on the clipboard when the card appeared. */
    class ClipTracker {
        /**
         * Holds the clipboard code read on the first focused run, or null if the clipboard had no
         * six-digit code at that point.
         */
        var initialValue: String? = null
        /**
         * Set to false by the first run of the window-focus effect that sees a focused window, so
         * that run only records a baseline and never fills the field.
         */
        var isFirstFocus: Boolean = true
    }

    // A TextFieldValue rather than a plain String, so a clipboard fill can also place the cursor
    // at the end of the inserted digits.
    var code by remember { mutableStateOf(TextFieldValue("")) }
    val codeText = code.text
    // Starting at 60 keeps the resend button disabled when the card first appears, before the
    // countdown effect has even run.
    var countdown by remember { mutableIntStateOf(60) }
    // Only used as the key of the countdown effect: each increment cancels the running countdown
    // and starts a new one.
    var resendKey by remember { mutableIntStateOf(0) }

    val focusRequester = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The single gate for submission: both the Verify button and the keyboard's Done action act
    // only when exactly six characters are present.
    val isCodeComplete = codeText.length == 6
    // Stays at 0 until a clipboard fill happens, so the refocus effect below skips its first
    // launch.
    var pasteRequestKey by remember { mutableIntStateOf(0) }
    val context = LocalContext.current
    // Reading this value makes the composable recompose when window focus changes, which restarts
    // the effect keyed on it.
    val isWindowFocused = LocalWindowInfo.current.isWindowFocused
    val clipTracker = remember { ClipTracker() }

    // Latest OTP seen on the clipboard.
    var pendingClipboardCode by remember { mutableStateOf<String?>(null) }

    val cardInteractionSource = remember { MutableInteractionSource() }

    // Auto-focus the input when the code card appears
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once per card appearance and opens the keyboard for the
        // hidden field without a tap.
        focusRequester.requestFocus()
    }

    // Re-trigger focus + keyboard after a code was pasted from the clipboard
    LaunchedEffect(pasteRequestKey) {
        if (pasteRequestKey > 0) {
            // Clearing focus first with force means the following request gives the field a new
            // focus gain, even if it still held focus before the fill.
            focusManager.clearFocus(force = true)
            focusRequester.requestFocus()
            keyboardController?.show()
        }
    }

    // Paste from clipboard when the window regains focus.
    LaunchedEffect(isWindowFocused) {
        // Unfocused events are ignored. On Android 10 and later, clipboard reads from an app
        // without input focus return no clip anyway.
        if (!isWindowFocused) return@LaunchedEffect
        val clipboardCode = getClipboardOtp(context)
        pendingClipboardCode = clipboardCode
        // The first focused run stores the current clipboard code as the baseline. A code that was
        // already copied before the card opened is therefore never filled in automatically.
        if (clipTracker.isFirstFocus) {
            clipTracker.initialValue = clipboardCode
            clipTracker.isFirstFocus = false
        } else if (codeText.isEmpty() && clipboardCode != null && clipboardCode != clipTracker.initialValue) {
            code = TextFieldValue(clipboardCode, TextRange(clipboardCode.length))
            // Incrementing the key restarts the refocus effect above, which brings the keyboard
            // back after the user returns to the app.
            pasteRequestKey++
        }
    }

    // Keep the cached clipboard OTP up to date whenever the clipboard changes.
    DisposableEffect(Unit) {
        val cm = context.getSystemService(android.content.Context.CLIPBOARD_SERVICE)
            as android.content.ClipboardManager
        val listener = android.content.ClipboardManager.OnPrimaryClipChangedListener {
            pendingClipboardCode = getClipboardOtp(context)
        }
        cm.addPrimaryClipChangedListener(listener)
        // The listener is removed when the card leaves composition, so it does not outlive this
        // card.
        onDispose { cm.removePrimaryClipChangedListener(listener) }
    }

    // Countdown timer that restarts when resendKey increments
    LaunchedEffect(resendKey) {
        // Resetting to 60 here, and not only in the initial state, lets a resend restart the full
        // wait from the top.
        countdown = 60
        while (countdown > 0) {
            // delay suspends the coroutine and can be cancelled there. When resendKey changes
            // mid-count, this loop stops at its current delay and a new one starts at 60.
            kotlinx.coroutines.delay(1000)
            countdown--
        }
    }

    // NumberPassword asks the IME for a digit pad. The onValueChange filter below still enforces
    // digits, because some keyboards can send other characters.
    val keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
        keyboardType = androidx.compose.ui.text.input.KeyboardType.NumberPassword,
        imeAction = androidx.compose.ui.text.input.ImeAction.Done
    )
    // With fewer than six digits the Done action does nothing, and the keyboard stays open.
    val keyboardActions = androidx.compose.foundation.text.KeyboardActions(
        onDone = {
            if (isCodeComplete) onVerified(codeText)
        }
    )

    // Hidden text field that captures keyboard input
    BasicTextField(
        value = code,
        onValueChange = { newValue ->
            if (newValue.text.length <= 6 && newValue.text.all { it.isDigit() }) {
                // Reset error on user input
                if (showError) {
                    // Called on every accepted edit while showError is still true, so the caller
                    // keeps receiving it until it turns isCodeError off.
                    onErrorCleared()
                }
                code = newValue
            }
        },
        modifier = Modifier
            .size(1.dp)
            .alpha(0f)
            .focusRequester(focusRequester),
        keyboardOptions = keyboardOptions,
        keyboardActions = keyboardActions
    )

    val colors = profileColors()

    // Because the real input is invisible, tapping anywhere on the card is how the user gives it
    // focus again and reopens the keyboard.
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .clickable(
                interactionSource = cardInteractionSource,
                indication = null,
                onClick = {
                    focusRequester.requestFocus()
                    keyboardController?.show()
                }
            )
            .padding(20.dp)
    ) {
        // Title row with close button
        Box(
            modifier = Modifier.fillMaxWidth(),
            contentAlignment = Alignment.TopStart
        ) {
            Text(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .padding(end = 32.dp),
                text = stringResource(R.string.profiles_verification_code_title_text),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )

            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = stringResource(R.string.general_actions_close_button),
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.TopEnd)
                    .clickable(onClick = onDismiss),
                tint = MaterialTheme.colorScheme.onSurface
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        Text(
            text = stringResource(R.string.profiles_verification_code_subtitle_text, email),
            color = colors.textSecondary,
            fontSize = 14.sp
        )

        Spacer(modifier = Modifier.height(20.dp))

        // ── 6-box code entry ────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Box i shows the character at index i of codeText. With "123", boxes 0 to 2 show
            // digits and boxes 3 to 5 are empty.
            for (i in 0 until 6) {
                val digit = codeText.getOrNull(i)?.toString()
                // The highlighted box is the next one to be filled. With "123" box 3 gets the
                // onSurface border; with six digits no index equals 6, so no box is highlighted.
                val isCursor = i == codeText.length
                val borderColor = when {
                    isCursor -> MaterialTheme.colorScheme.onSurface
                    else -> colors.textDimmed
                }
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(64.dp)
                        .border(2.dp, borderColor, RoundedCornerShape(8.dp))
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant),
                    contentAlignment = Alignment.Center
                ) {
                    if (digit != null) {
                        Text(
                            text = digit,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }

        // ── Error message ───────────────────────────────────────────────
        if (showError) {
            Spacer(modifier = Modifier.height(8.dp))
            // Shown only while the caller sets isCodeError. The typed code stays in the boxes, so
            // the user can correct it instead of retyping.
            Text(
                modifier = Modifier.fillMaxWidth(),
                text = stringResource(R.string.profiles_pin_access_error),
                color = colors.codeError,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                textAlign = TextAlign.Center
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Verify button
        val verifyColors = ButtonDefaults.buttonColors(
            containerColor = colors.submitBackground,
            contentColor = colors.cancelButtonText,
            disabledContainerColor = colors.submitDisabledBackground,
            disabledContentColor = colors.submitDisabledText
        )
        // Sends the code as typed, with no local check beyond the six-character gate. The caller
        // decides what counts as correct.
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = { onVerified(codeText) },
            enabled = isCodeComplete,
            shape = RoundedCornerShape(8.dp),
            colors = verifyColors
        ) {
            Text(
                text = stringResource(R.string.profiles_verification_code_verify_button),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Resend button with countdown
        val resendColors = ButtonDefaults.buttonColors(
            containerColor = colors.inputBorderSecondary,
            contentColor = MaterialTheme.colorScheme.onSurface,
            disabledContainerColor = colors.submitDisabledBackground,
            disabledContentColor = colors.submitDisabledText
        )
        // A resend calls onResend, restarts the countdown through resendKey and empties the boxes.
        // showError is not cleared here; it clears on the next accepted keystroke.
        Button(
            modifier = Modifier.fillMaxWidth(),
            onClick = {
                onResend()
                resendKey++
                code = TextFieldValue("")
            },
            enabled = countdown == 0,
            shape = RoundedCornerShape(8.dp),
            colors = resendColors
        ) {
            Icon(
                painter = painterResource(id = R.drawable.ic_profile_clock),
                contentDescription = null,
                modifier = Modifier.size(16.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = stringResource(R.string.profiles_verification_code_resend_button),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // The seconds label is shown only while waiting. For example, 42 seconds left reads as
            // "42s", and at 0 the label disappears as the button becomes enabled.
            if (countdown > 0) {
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = "${countdown}s",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        NeedHelpText()
    }
}

// ── Shared need-help row ────────────────────────────────────────────────────

/**
 * Reads a 6-digit OTP from the device clipboard, or null if the clipboard holds none.
 */
private fun getClipboardOtp(context: Context): String? {
    // Resolves the platform clipboard service each time; the function keeps no state between
    // calls.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // Only the first clip item is read. It is turned into text and trimmed, so " 123456\n" becomes
    // "123456". A missing clip gives null.
    val text = cm.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString()?.trim()
    // Exactly six digits are required. "123456" is returned, while "1234567", "12345" and "12 456"
    // all give null.
    return if (text != null && text.length == 6 && text.all { it.isDigit() }) text else null
}

/**
 * Builds a centred help line of the form "<need help> <help center>", where only the second part
 * is underlined. Tapping anywhere on the line opens the support screen through the help helper.
 */
@Composable
private fun NeedHelpText(modifier: Modifier = Modifier) {
    val colors = profileColors()
    val context = LocalContext.current
    val helpCenterLabel = stringResource(R.string.profiles_identity_verification_visit_help_center_text)

    val annotatedHelpText = buildAnnotatedString {
        // A space is appended after the lead-in, so the underlined label does not run into the
        // preceding sentence.
        append(stringResource(R.string.profiles_identity_verification_need_help_text) + " ")
        pushStyle(
            SpanStyle(
                textDecoration = TextDecoration.Underline,
                fontWeight = FontWeight.Medium
            )
        )
        append(helpCenterLabel)
        pop()
    }

    // The whole line is one clickable with the Button role, and the help-center label serves as
    // the click label for accessibility services.
    Text(
        modifier = modifier
            .fillMaxWidth()
            .clickable(
                onClickLabel = helpCenterLabel,
                role = Role.Button,
                onClick = { ZendeskHelper.openZendeskActivity(context) }
            ),
        text = annotatedHelpText,
        color = colors.textSecondary,
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}

// ── Previews ────────────────────────────────────────────────────────────────

@Preview(name = "Identity Card", widthDp = 460, heightDp = 400)
@Composable
private fun IdentityCardPreview() {
    // Uses IdentityCard's defaults, so the preview shows only the email option without the main
    // PIN row.
    AppTheme(true) {
        IdentityCard(email = "u***@mail.example", onDismiss = {}, onEmailSelected = {})
    }
}
