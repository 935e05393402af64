/*
 * Holds the phone's profile screens as composables and fragment extensions. Each screen's fragment
 * keeps its state in MutableState fields, which these composables write, while effect functions
 * react to the view model's State. A tap in the list goes through openViewerProfile to the unlock
 * screen when a PIN is needed, and then to the loading screen, which switches the session's token.
 * The add, unlock (forgot PIN), lock and edit screens share VerificationGate to prove the account
 * holder. The lock and picker screens return their answers through setResult bundles.
 */
package tv.vhx.profile

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.findFragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.profile.compose.AddProfileScreen
import tv.vhx.profile.compose.EditProfileScreen
import tv.vhx.profile.compose.ProfileErrorSheet
import tv.vhx.profile.compose.ProfileLoadingScreen
import tv.vhx.profile.compose.ProfileLockIntroScreen
import tv.vhx.profile.compose.ProfileLockPinEntryScreen
import tv.vhx.profile.compose.ProfilePicturePickerScreen
import tv.vhx.profile.compose.ProfileUnlockPinScreen
import tv.vhx.profile.compose.ProfileVerificationChallengeScreen
import tv.vhx.profile.compose.TvProfilePicturePickerScreen
import tv.vhx.profile.compose.ViewerProfilesScreen
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity

// What the phone profile screens show and do, per state.

/** Opens [profile]: a locked one asks for its PIN first, then the switch screen runs. */
fun HomeActivity.openViewerProfile(profile: ViewerProfile, activeProfileId: String?, popToProfilesScreen: Boolean, goToBrowseAfterSwitch: Boolean) {
    // The active profile skips its PIN because the session is already in it. For example, a locked
    // profile "a" with activeProfileId "a" goes straight to the loading screen.
    if (profile.isLocked && profile.id != activeProfileId) {
        // The unlock screen carries both flags and hands them to the loading screen after the
        // right PIN, as profileUnlockEffect shows.
        navigateToFragment(ProfileUnlockFragment.newInstance(profile, popToProfilesScreen, goToBrowseAfterSwitch), ProfileUnlockFragment::class.java.name)
    } else {
        // The class name serves as the back stack entry's name, so each screen is pushed under a
        // fixed tag.
        navigateToFragment(ProfileLoadingFragment.newInstance(profile, popToProfilesScreen, goToBrowseAfterSwitch = goToBrowseAfterSwitch),
            ProfileLoadingFragment::class.java.name)
    }
}

/**
 * Gives empty text when no e-mail is stored. The verification screen shows this as the address a
 * code goes to.
 */
private val mainEmail: String get() = VHXApplication.preferences.userEmail.orEmpty()

/**
 * Picks the first profile that is both default-created and locked. If none qualifies it returns
 * null, and VerificationGate then hides the main-PIN option.
 */
private fun List<ViewerProfile>.lockedMain() = firstOrNull { it.isDefaultCreated && it.isLocked }

/**
 * The phone's profile list. homeActivity can be null, and then every tap does nothing. A profile
 * tap always asks to pop back to the profiles screen.
 */
@Composable
internal fun ViewerProfilesContent(isOnline: State<Boolean>, fragment: ViewerProfilesFragment, profiles: List<ViewerProfile>,
                                   canAddProfile: Boolean, activeProfileId: String?) {
    val home = fragment.homeActivity
    ViewerProfilesScreen(
        modifier = Modifier.background(MaterialTheme.colorScheme.background),
        profiles = profiles,
        onProfileClick = { home?.openViewerProfile(it, activeProfileId, true, fragment.goToBrowseAfterSwitch) },
        onProfileEditClick = { home?.navigateToFragment(EditProfileFragment.newInstance(it), EditProfileFragment::class.java.name) },
        onAddProfileClick = { home?.navigateToFragment(AddProfileFragment(), AddProfileFragment::class.java.name) },
        canAddProfile = canAddProfile,
        activeProfileId = activeProfileId,
        isOffline = !isOnline.value,
    )
}

/**
 * Draws nothing until ProfileLoadingEffect sets the flag, so the loading screen appears only once
 * the switch has begun.
 */
@Composable
internal fun ProfileLoadingContent(fragment: ProfileLoadingFragment, allowFullscreenLoadingState: MutableState<Boolean>) {
    if (allowFullscreenLoadingState.value) ProfileLoadingScreen(fragment.profile)
}

/** Switches to the fragment's profile: the new token becomes the session's, then the screen leaves. */
internal suspend fun ProfileLoadingEffect(fragment: ProfileLoadingFragment, allowFullscreenLoadingState: MutableState<Boolean>) = coroutineScope {
    // Shows the full-screen loading state before the network call starts.
    allowFullscreenLoadingState.value = true
    // async starts the switch at once. runCatching turns any thrown error into null, so a failed
    // request and an exception look the same.
    val switch = async { runCatching { fragment.profileApi.switch(fragment.profile.id, ProfileRequest(pin = fragment.pin)) }.getOrNull() }
    // The delay runs while the switch is in flight, so the screen waits for whichever is longer. A
    // 300 ms switch still shows the screen for 1.5 s, while a 2 s switch shows it for about 2 s.
    delay(1_500)
    val token = switch.await()
    // A failed switch to the profile that is already active leaves without an error (the session stays in it), as on TV.
    if (token == null && fragment.profile.id != fragment.viewModel.activeProfileId.value) {
        // On dismiss the loading screen is popped. The return skips storing a token and all
        // navigation.
        OttDialog.newInstance(message = R.string.profiles_switching_profile_error).setPrimaryButton(R.string.general_ok_button)
            .setOnDismissListener { parentPop(fragment) }.show(fragment.childFragmentManager)
        return@coroutineScope
    }
    // When the token is null here, the profile was already active, so the stored token and the
    // active profile stay as they are.
    if (token != null) {
        // Stores the token as the session's before the view model's active profile changes, so
        // both name the new profile.
        VHXApplication.preferences.sessionOAuthToken = token
        fragment.viewModel.setActiveProfile(fragment.profile.id, token.accessToken)
    }
    // The activity is read before navigateAfterSwitch. The tab selection after it therefore uses
    // the same host even once the fragment has moved on.
    val home = fragment.homeActivity
    fragment.navigateAfterSwitch()
    // Asking for Browse after a switch moves the tab bar there.
    if (fragment.goToBrowseAfterSwitch) home?.tabBarFragment?.selectTabItem(HomeTabBarItem.BROWSE)
}

/**
 * popBackStack after the state is saved would throw IllegalStateException. In that case the
 * fragment stays on the stack.
 */
private fun parentPop(fragment: ProfileLoadingFragment) {
    if (!fragment.parentFragmentManager.isStateSaved) fragment.parentFragmentManager.popBackStack()
}

/** Whether the fragment adds a kids profile: the form's kids switch sets it. */
internal var AddProfileFragment.isKidMode: Boolean
    get() = arguments?.getBoolean("is_kid_mode") ?: false
    set(value) { (arguments ?: android.os.Bundle().also { arguments = it }).putBoolean("is_kid_mode", value) }

/** The plan the account holds, as the store it was bought from tells. */
internal val AddProfileFragment.accessLevel: String? get() = VHXApplication.preferences.userSubscriptionInfo?.subscriptionSource

/** The session can't create profiles: the user is signed out to sign in again. */
internal fun AddProfileFragment.showReauth() {
    // The kids switch, which onSave sets before creating, chooses which re-auth message is shown.
    // The OK button signs out and closes the screen.
    OttDialog.newInstance(message = if (isKidMode) R.string.ensure_kid_limit_reauth_message else R.string.profile_creation_reauth_message)
        .setPrimaryButton(R.string.general_ok_button) { VHXApplication.signOut(); finish() }
        .show(childFragmentManager)
}

/** Opens the avatar picker with [defaultSelectedPictureId] marked; it answers with profile_picture_result. */
internal fun BaseFragment.openProfilePictureList(defaultSelectedPictureId: Int?) {
    // PICTURE_ID_KEY may hold null. The picker then falls back to 0 when it reads the key back in
    // ProfilePicturePickerContent.
    val picker = ProfilePicturePickerFragment().apply { arguments = bundleOf(ProfilePicturePickerFragment.PICTURE_ID_KEY to defaultSelectedPictureId) }
    (activity as? TvHomeActivity)?.openProfileOverlay(picker) ?: homeActivity?.navigateToFragment(picker, ProfilePicturePickerFragment::class.java.name)
}

/** Tells that the plan allows no more profiles, and where to upgrade it. */
object UpgradePlanDialog {
    /**
     * Chooses between the store text and the web text for where the upgrade happens.
     */
    fun show(context: Context, fragmentManager: FragmentManager, accessLevel: String?) {
        // Only exactly "android" or "amazon" counts as a store. Any other value, null included,
        // gets the web text.
        val store = accessLevel == "android" || accessLevel == "amazon"
        OttDialog.newInstance(title = R.string.profiles_upgrade_plan_title_text,
            message = if (store) R.string.profiles_upgrade_plan_store_text else R.string.profiles_upgrade_plan_web_text)
            .setPrimaryButton(R.string.general_ok_button).show(fragmentManager)
    }
}

/**
 * The phone add-profile screen. It shows a spinner while CHECKING, the form once the phase is FORM
 * or a verification token is held, and the verification gate otherwise.
 */
@Composable
internal fun AddProfileContent(
    phase: AddProfileFragment.Phase, isKidMode: Boolean, state: AddProfileViewModel.State, selectedPicture: ProfilePicture?,
    defaultPicture: ProfilePicture?, errorMessage: String?, showCodeError: Boolean, showMainPinError: Boolean,
    viewerProfiles: List<ViewerProfile>, capturedCode: String?, createProfileDisabled: Boolean, onClose: () -> Unit,
    onSelectPicture: () -> Unit, onPictureSelected: (ProfilePicture) -> Unit, onContinue: (String, String) -> Unit,
    onViewYourCode: () -> Unit, onCreate: (String, String?, String?) -> Unit, onUpgrade: () -> Unit,
) {
    // findFragment throws if the view is not hosted by an AddProfileFragment.
    val fragment = LocalView.current.findFragment<AddProfileFragment>()
    val viewModel: AddProfileViewModel = viewModel()
    // Seeded from capturedCode once. Because remember has no key, a later capturedCode does not
    // replace it.
    var token by remember { mutableStateOf(capturedCode) }
    // Runs again only when createProfileDisabled changes, so onUpgrade fires once each time it
    // turns true.
    LaunchedEffect(createProfileDisabled) { if (createProfileDisabled) onUpgrade() }
    LaunchedEffect(state) {
        // EmailVerified keeps the token and resets the view model, so the form shows.
        // NeedsVerification clears the token, which brings the gate back, and calls
        // onViewYourCode.
        when (state) {
            is AddProfileViewModel.State.EmailVerified -> { token = state.verificationToken; viewModel.resetState() }
            is AddProfileViewModel.State.NeedsVerification -> { token = null; onViewYourCode() }
            else -> {}
        }
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background), contentAlignment = Alignment.Center) {
        when {
            phase == AddProfileFragment.Phase.CHECKING -> CircularProgressIndicator()
            // A held token shows the form even when the phase is not FORM.
            phase == AddProfileFragment.Phase.FORM || token != null -> AddProfileScreen(
                onCancel = onClose,
                onSave = { name, kids -> fragment.isKidMode = kids; onCreate(name, null, token) },
                onAvatarEditClick = onSelectPicture,
                defaultAvatarUrl = defaultPicture?.imageUrl,
                avatarUrl = selectedPicture?.imageUrl,
            )
            else -> VerificationGate(viewModel::issueVerificationCode, viewModel::verifyEmailCode, viewModel::challengeForPin,
                viewModel::verifyPinCode, viewerProfiles, onClose, showCodeError || state is AddProfileViewModel.State.WrongCode,
                showMainPinError || state is AddProfileViewModel.State.WrongPin, state is AddProfileViewModel.State.Loading, viewModel::resetState)
        }
        (state as? AddProfileViewModel.State.Error)?.let { ProfileErrorSheet(message = it.message ?: errorMessage.orEmpty(), onDismiss = viewModel::resetState) }
    }
}

/** Asks the account holder to prove who they are: a code e-mailed to them, or the main profile's PIN. */
@Composable
private fun VerificationGate(issueCode: () -> Unit, verifyCode: (String) -> Unit, challengePin: () -> Unit, verifyPin: (String) -> Unit,
                             profiles: List<ViewerProfile>, onDismiss: () -> Unit, codeError: Boolean, pinError: Boolean, loading: Boolean,
                             onErrorCleared: () -> Unit) {
    // Without a locked main profile, showMainPinOption is false and profile is null.
    val main = profiles.lockedMain()
    // Choosing e-mail and resending both issue a new code through the same callback.
    ProfileVerificationChallengeScreen(
        email = mainEmail, onDismiss = onDismiss, onVerified = verifyCode, onResend = issueCode, onEmailSelected = issueCode,
        showMainPinOption = main != null, profile = main, onMainPinClick = challengePin, onPinVerified = verifyPin,
        isPinLoading = loading, isPinError = pinError, isCodeError = codeError, onErrorCleared = onErrorCleared,
    )
}

/**
 * Shows either the profile's PIN pad or, after "forgot PIN", the verification gate.
 */
@Composable
internal fun ProfileUnlockFragment.unlockContent(step: ProfileUnlockFragment.Step, showPinError: Boolean, uiState: ProfileUnlockViewModel.State,
                                                  pinResetKey: Int, profiles: List<ViewerProfile>, showMainPinError: Boolean, showCodeError: Boolean) {
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (step == ProfileUnlockFragment.Step.PIN_ENTRY) {
            // verifiedPin is stored before unlock so profileUnlockEffect can pass that PIN to the
            // loading screen.
            ProfileUnlockPinScreen(
                profile = profile, onBack = { finish() },
                onPinComplete = { pin -> verifiedPin = pin; viewModel.unlock(profile.id, pin) },
                showError = showPinError, onRetry = { _showPinError.value = false; viewModel.resetState() },
                onForgotPin = { _step.value = ProfileUnlockFragment.Step.FORGOT_PIN },
                isLoading = uiState is ProfileUnlockViewModel.State.Loading, pinResetKey = pinResetKey,
            )
        } else {
            // The profile being unlocked is dropped from the list. If it is itself the locked main
            // profile, the main-PIN option hides. Dismissing goes back to the PIN pad, and
            // clearing an error clears both flags.
            VerificationGate(viewModel::issueVerificationCode, viewModel::verifyEmailCode, viewModel::challengeForPin, viewModel::verifyPinCode,
                profiles.filter { it.id != profile.id }, { _step.value = ProfileUnlockFragment.Step.PIN_ENTRY }, showCodeError, showMainPinError,
                uiState is ProfileUnlockViewModel.State.Loading) { _showCodeError.value = false; _showMainPinError.value = false }
        }
    }
}

/** The right PIN opens the profile; after forgot-PIN verification the profile's lock settings open to set a new PIN. */
internal fun ProfileUnlockFragment.profileUnlockEffect(viewModel: ProfileUnlockViewModel, uiState: ProfileUnlockViewModel.State, step: ProfileUnlockFragment.Step) {
    // Handles the unlock view model's State for the phone unlock screen.
    when (uiState) {
        is ProfileUnlockViewModel.State.Success -> {
            // The unlock screen leaves the stack before the loading screen is pushed, so back does
            // not return to the PIN pad.
            parentFragmentManager.popBackStack()
            homeActivity?.navigateToFragment(ProfileLoadingFragment.newInstance(profile, popToProfilesScreen, pin = verifiedPin,
                goToBrowseAfterSwitch = goToBrowseAfterSwitch), ProfileLoadingFragment::class.java.name)
        }
        is ProfileUnlockViewModel.State.WrongPin -> if (step == ProfileUnlockFragment.Step.PIN_ENTRY) {
            // A wrong PIN on the pad shows the error and gives the pad a new pinResetKey.
            _showPinError.value = true
            // Each wrong try raises the key, for example 0 to 1 to 2. A wrong main PIN during
            // forgot-PIN only sets the main-PIN error.
            _pinResetKey.value += 1
        } else _showMainPinError.value = true
        is ProfileUnlockViewModel.State.WrongCode -> _showCodeError.value = true
        is ProfileUnlockViewModel.State.EmailVerified -> {
            // Resets first so the view model no longer holds EmailVerified. The lock screen then
            // opens already verified, with the token.
            viewModel.resetState()
            parentFragmentManager.popBackStack()
            homeActivity?.navigateToFragment(ProfileLockFragment.newInstance(profile, skipEmailVerify = true,
                verificationToken = uiState.verificationToken), ProfileLockFragment::class.java.name)
        }
        else -> {}
    }
}

/**
 * The phone PIN-lock screen. It moves through e-mail verification, an intro, PIN entry and
 * settings, and returns PIN_REMOVED_KEY or NEW_PIN_KEY under RESULT_KEY.
 */
@Composable
internal fun ProfileLockContent(
    fragment: ProfileLockFragment, hasLockedMainProfile: Boolean, profile: ViewerProfile, askVerificationEnabled: Boolean?,
    errorMessage: String?, step: ProfileLockFragment.Step, showMainPinError: Boolean, state: ProfileLockViewModel.State,
    showCodeError: Boolean, askVerificationLoading: Boolean,
) {
    val viewModel = fragment.viewModel
    // Starts from the token the fragment was opened with. An EmailVerified State replaces it.
    var token by remember { mutableStateOf(fragment._verificationToken.value) }
    // Fetches the ask-verification setting once when the screen enters composition.
    LaunchedEffect(Unit) { viewModel.fetchAskVerification() }
    LaunchedEffect(state) {
        when (state) {
            is ProfileLockViewModel.State.EmailVerified -> {
                token = state.verificationToken
                viewModel.resetState()
                // A locked profile goes to settings to change or remove its PIN, and an unlocked
                // one goes to the intro to create one.
                fragment._step.value = if (profile.isLocked) ProfileLockFragment.Step.SETTINGS else ProfileLockFragment.Step.INTRO
            }
            is ProfileLockViewModel.State.WrongCode -> fragment._showCodeError.value = true
            is ProfileLockViewModel.State.WrongPin -> fragment._showMainPinError.value = true
            is ProfileLockViewModel.State.PinRemoved -> {
                // Marks the profile unlocked in the shared list before sending the result and
                // closing.
                fragment.profilesViewModel.setProfileLocked(profile.id, false)
                fragment.setResult(ProfileLockFragment.RESULT_KEY, bundleOf(ProfileLockFragment.PIN_REMOVED_KEY to true))
                fragment.finish()
            }
            else -> {}
        }
    }
    // Keeps the lock state the screen was opened with and returns pendingNewPin, which is null
    // when no PIN was entered.
    fun done() {
        fragment.profilesViewModel.setProfileLocked(profile.id, profile.isLocked)
        fragment.setResult(ProfileLockFragment.RESULT_KEY, bundleOf(ProfileLockFragment.NEW_PIN_KEY to fragment.pendingNewPin))
        fragment.finish()
    }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when (step) {
            // The profile list is passed only when a locked main profile exists. Otherwise the
            // empty list hides the main-PIN option.
            ProfileLockFragment.Step.EMAIL_VERIFY -> VerificationGate(viewModel::issueVerificationCode, viewModel::verifyEmailCode,
                viewModel::challengeForPin, viewModel::verifyPinCode, fragment.profilesViewModel.profiles.value.takeIf { hasLockedMainProfile }.orEmpty(),
                { fragment.finish() }, showCodeError, showMainPinError, state is ProfileLockViewModel.State.Loading) {
                fragment._showCodeError.value = false; fragment._showMainPinError.value = false
            }
            ProfileLockFragment.Step.INTRO -> ProfileLockIntroScreen(onBack = { fragment.finish() },
                onCreatePinLock = { fragment._step.value = ProfileLockFragment.Step.PIN_ENTRY })
            ProfileLockFragment.Step.PIN_ENTRY -> ProfileLockPinEntryScreen(
                profile = profile, onBack = { fragment._step.value = fragment.pinEntryBackStep },
                onPinComplete = { pin -> fragment.pendingNewPin = pin; token?.let { viewModel.setPin(profile.id, pin, it) } },
                showError = state is ProfileLockViewModel.State.Error, onErrorDismissed = viewModel::resetState,
                isLoading = state is ProfileLockViewModel.State.Loading,
            )
            ProfileLockFragment.Step.SETTINGS -> Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(stringResource(R.string.profiles_pin_lock_title_text), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.profiles_pin_for_profile_name_text, profile.name))
                TextButton(onClick = { fragment._step.value = ProfileLockFragment.Step.PIN_ENTRY }) { Text(stringResource(R.string.profiles_pin_change_pin_button)) }
                // Removing needs a token. For the default-created profile it also turns
                // ask-verification off.
                TextButton(onClick = { token?.let { viewModel.removePin(profile.id, it, alsoDisableAskVerification = profile.isDefaultCreated) } }) {
                    Text(stringResource(R.string.profiles_pin_remove_pin_button))
                }
                // Only the default-created profile shows the ask-verification switch.
                if (profile.isDefaultCreated) Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.profiles_pin_ask_verification_text), Modifier.weight(1f))
                    // A null setting shows as off. The switch is disabled while it loads or when
                    // no token is held.
                    Switch(checked = askVerificationEnabled == true, enabled = !askVerificationLoading && token != null,
                        onCheckedChange = { value -> token?.let { viewModel.updateAskVerification(value, it) } })
                }
                TextButton(onClick = ::done) { Text(stringResource(R.string.profile_selection_done_button)) }
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}

@Composable
internal fun ProfilePicturePickerContent(fragment: ProfilePicturePickerFragment, state: ProfilePicturePickerViewModel.State, selectedPicture: ProfilePicture?) {
    // Returns 0 when the key is missing or holds null, and null when the fragment has no
    // arguments.
    val preselected = fragment.arguments?.getInt(ProfilePicturePickerFragment.PICTURE_ID_KEY, 0)
    // Found only once the pictures have loaded, by searching every section. It is null before that
    // or when no id matches.
    val initial = (state as? ProfilePicturePickerViewModel.State.Success)?.sections?.flatMap { it.pictures }?.firstOrNull { it.id == preselected }
    // Returns both the chosen id and its image URL, then closes the picker.
    val select = { picture: ProfilePicture ->
        fragment.setResult(ProfilePicturePickerFragment.RESULT_KEY, bundleOf(ProfilePicturePickerFragment.PICTURE_ID_KEY to picture.id,
            ProfilePicturePickerFragment.PICTURE_URL_KEY to picture.imageUrl))
        fragment.finish()
    }
    // A picture already chosen on screen wins over the preselected one. The TV screen gets only
    // its id.
    if (fragment.activity is TvHomeActivity) TvProfilePicturePickerScreen(state, (selectedPicture ?: initial)?.id, select)
    else ProfilePicturePickerScreen(state = state, picture = selectedPicture ?: initial, onBack = { fragment.finish() }, onPictureSelect = select,
        modifier = Modifier.background(MaterialTheme.colorScheme.background))
}

/** Opens the avatar picker over the screen, with [defaultSelectedPictureId] marked. */
internal fun FragmentManager.showProfilePicturesDialog(defaultSelectedPictureId: Int?) {
    // Replaces whatever fills home_content and adds a back stack entry, so back returns to the
    // screen below.
    beginTransaction().replace(R.id.home_content, ProfilePicturePickerFragment().apply {
        arguments = bundleOf(ProfilePicturePickerFragment.PICTURE_ID_KEY to defaultSelectedPictureId)
    }, ProfilePicturePickerFragment::class.java.name).addToBackStack(ProfilePicturePickerFragment::class.java.name).commit()
}

@Composable
internal fun EditProfileContent(
    profile: ViewerProfile, hasLockedMainProfile: Boolean, showPinGate: Boolean, pin: String?, showWrongPinError: Boolean,
    state: EditProfileViewModel.State, addPictureId: ProfilePicture?, showDeleteSheet: Boolean, onAddPictureClick: () -> Unit,
    onDoneClick: (String, Boolean, Int) -> Unit, onDeleteClick: () -> Unit, onDelete: () -> Unit, onKidsModeEnable: (Boolean) -> Unit,
    showEmailVerify: Boolean, pinResetKey: Int, onEmailVerifyDismiss: () -> Unit, onEmailVerified: (String) -> Unit,
    showMainPinError: Boolean, showCodeError: Boolean, onMainPinConfirm: (String) -> Unit, onMainPinDismiss: () -> Unit,
    errorMessage: String?, onLock: () -> Unit, onSetPin: (String) -> Unit, onChangePin: (String) -> Unit, onRemovePin: () -> Unit,
    onCancel: () -> Unit, onErrorDismiss: () -> Unit,
) {
    // The phone edit-profile screen. Its content is chosen in order: the PIN gate first, then
    // e-mail verification, then the edit form.
    val viewModel: EditProfileViewModel = viewModel()
    val home = LocalView.current.findFragment<EditProfileFragment>().homeActivity
    // Reads the activity-scoped profile list, which the other profile screens of this activity
    // share. It is empty when no HomeActivity hosts the fragment.
    val profiles = home?.let { ViewModelProvider(it)[ViewerProfilesViewModel::class.java].profiles.value }.orEmpty()
    val loading = state is EditProfileViewModel.State.Loading
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        when {
            // The PIN gate for a locked profile has no forgot-PIN link.
            showPinGate -> ProfileUnlockPinScreen(profile = profile, onBack = onCancel, onPinComplete = onSetPin, showError = showWrongPinError,
                onRetry = onErrorDismiss, isLoading = loading, pinResetKey = pinResetKey, showForgotPin = false)
            showEmailVerify -> VerificationGate(viewModel::issueVerificationCode, viewModel::verifyEmailCode, viewModel::challengeForPin,
                viewModel::verifyPinCode, profiles.takeIf { hasLockedMainProfile }.orEmpty(), onEmailVerifyDismiss, showCodeError,
                showMainPinError, loading, onErrorDismiss)
            else -> EditProfileScreen(
                profile = profile, avatarUrl = addPictureId?.imageUrl ?: profile.avatarUrl, onCancel = onCancel,
                onDone = { name, kids -> onDoneClick(name, kids, addPictureId?.id ?: profile.avatarId ?: 0) },
                onAvatarEditClick = onAddPictureClick, onDeleteClick = onDeleteClick,
                // The lock screen opens on the profile as it is now (a PIN set or removed since this screen opened).
                onProfileLockClick = { home?.navigateToFragment(ProfileLockFragment.newInstance(profiles.firstOrNull { it.id == profile.id } ?: profile),
                    ProfileLockFragment::class.java.name) },
                showKidsToggle = !profile.isDefaultCreated, isLoading = loading,
            )
        }
        // The delete confirmation lies over any content. Dismissing it calls the same onCancel as
        // the cancel button.
        if (showDeleteSheet) AlertDialog(
            onDismissRequest = onCancel,
            title = { Text(stringResource(R.string.profiles_delete_profile_title_text, profile.name)) },
            confirmButton = { TextButton(onClick = onDelete) { Text(stringResource(R.string.profiles_delete_profile_button)) } },
            dismissButton = { TextButton(onClick = onCancel) { Text(stringResource(R.string.general_cancel_button)) } },
        )
        // Any error message is shown as a sheet over the screen until it is dismissed.
        errorMessage?.let { ProfileErrorSheet(message = it, onDismiss = onErrorDismiss) }
    }
}
