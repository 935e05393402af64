/*
 * Shows the screen met when a kids profile opens content that is not for kids. It has a centred
 * title and message, a main button that calls onLaunchUserProfileGate and a text button that calls
 * onGoToProfiles. The screen keeps no state; the caller decides what each button does. The file
 * also holds the sample profiles used by previews (one default-created, one in kid mode) and the
 * three phases of the verification challenge.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import tv.vhx.R
import tv.vhx.profile.ViewerProfile

/** A kids profile met content that is not for kids: switch profile, or go back. */
@Composable
fun ProfileAccessGateScreen(onGoToProfiles: () -> Unit, onLaunchUserProfileGate: () -> Unit) {
    // Fills the screen with the theme background and a 32dp inset. spacedBy with CenterVertically
    // puts 16dp between the children and centres the whole group vertically rather than spreading
    // it out.
    Column(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.profiles_access_gate_title_text), style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(stringResource(R.string.profiles_access_gate_message_text), textAlign = TextAlign.Center)
        // Switching profile is the filled, main button; going back to the profiles list is the
        // lighter text button below it.
        Button(onClick = onLaunchUserProfileGate) { Text(stringResource(R.string.profiles_access_gate_switch_button)) }
        TextButton(onClick = onGoToProfiles) { Text(stringResource(R.string.profiles_access_gate_back_button)) }
    }
}

/** Profiles for the screens' previews. */
internal val sampleProfiles = listOf(ViewerProfile("1", "Alex", null, isDefaultCreated = true), ViewerProfile("2", "Kids", null, isKidMode = true))

/** The steps of [ProfileVerificationChallengeScreen]: choose a way, enter the e-mailed code, or enter the main PIN. */
internal enum class Phase { IDENTITY, CODE, MAIN_PIN_ENTRY }
