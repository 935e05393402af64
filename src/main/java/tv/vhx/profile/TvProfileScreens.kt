package tv.vhx.profile

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalView
import androidx.fragment.app.Fragment
import androidx.fragment.app.findFragment
import androidx.lifecycle.viewmodel.compose.viewModel
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.profile.compose.TvAddProfileScreen
import tv.vhx.profile.compose.TvEditProfileScreen
import tv.vhx.profile.compose.TvProfileUnlockPinScreen
import tv.vhx.profile.compose.TvViewerProfilesScreen
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity

// What the TV profile screens show and do.

/** Opens [profile] over the TV home: a locked one asks for its PIN first, then the switch screen runs. */
private fun Fragment.openProfile(profile: ViewerProfile, activeProfileId: String?) {
    val home = activity as? TvHomeActivity ?: return
    home.openProfileOverlay(if (profile.isLocked && profile.id != activeProfileId) TvProfileUnlockFragment.newInstance(profile)
        else TvProfileLoadingFragment.newInstance(profile))
}

@Composable
internal fun ViewerProfilesContent(isOnline: State<Boolean>, fragment: TvViewerProfilesFragment, profiles: List<ViewerProfile>,
                                   canAddProfile: Boolean, activeProfileId: String?) =
    ProfilePicker(isOnline, fragment, profiles, canAddProfile, activeProfileId, restartKey = fragment.refocusSignal)

/** The Profiles tab of a Leanback rail ([TvProfilesPageFragment]): the picker's list, its screens opened over the TV home. */
@Composable
internal fun profilesContent(isOnline: State<Boolean>, host: TvProfilesPageFragment, profiles: List<ViewerProfile>,
                             canAddProfile: Boolean, activeProfileId: String?) =
    ProfilePicker(isOnline, host, profiles, canAddProfile, activeProfileId, restartKey = 0)

/** The TV profile picker shown by [fragment]: a profile, its edit and the add screen open over the TV home. */
@Composable
private fun ProfilePicker(isOnline: State<Boolean>, fragment: Fragment, profiles: List<ViewerProfile>, canAddProfile: Boolean,
                          activeProfileId: String?, restartKey: Int) {
    TvViewerProfilesScreen(
        profiles = profiles, showAddProfile = canAddProfile && isOnline.value,
        // Offline, only the active profile can be opened: a switch needs the server.
        onProfileClick = { if (isOnline.value || it.id == activeProfileId) fragment.openProfile(it, activeProfileId) },
        onProfileEditClick = { if (isOnline.value) (fragment.activity as? TvHomeActivity)?.openProfileOverlay(TvEditProfileFragment.newInstance(it)) },
        onAddProfileClick = { (fragment.activity as? TvHomeActivity)?.openProfileOverlay(TvAddProfileFragment()) },
        selectedProfileId = activeProfileId, dimUnselected = !isOnline.value, restartKey = restartKey,
    )
}

@Composable
internal fun unlockContent(fragment: TvProfileUnlockFragment, state: ProfileUnlockViewModel.State) = TvProfileUnlockPinScreen(
    profile = fragment.profile,
    onPinComplete = { pin -> fragment.verifiedPin = pin; fragment.viewModel.unlock(fragment.profile.id, pin) },
    onCancel = { fragment.parentFragmentManager.popBackStack() },
    showError = state is ProfileUnlockViewModel.State.WrongPin, onRetry = fragment.viewModel::resetState,
    isLoading = state is ProfileUnlockViewModel.State.Loading,
)

/** The right PIN goes on to the switch screen with that PIN; a failure other than a wrong PIN is told in a dialog. */
internal fun unlockEffect(fragment: TvProfileUnlockFragment, state: ProfileUnlockViewModel.State) {
    when (state) {
        is ProfileUnlockViewModel.State.Success -> {
            fragment.parentFragmentManager.popBackStack()
            (fragment.activity as? TvHomeActivity)?.openProfileOverlay(TvProfileLoadingFragment.newInstance(fragment.profile, fragment.verifiedPin))
        }
        is ProfileUnlockViewModel.State.Error -> {
            fragment.viewModel.resetState()
            OttDialog.newInstance(message = R.string.profiles_switching_profile_error).setPrimaryButton(R.string.general_ok_button)
                .show(fragment.childFragmentManager)
        }
        else -> {}
    }
}

/** The add form on TV; a site that asks the account holder to verify first sends the viewer to the phone or the web. */
@Composable
internal fun AddProfileContent(name: String, isDefault: Boolean, selectedPicture: ProfilePicture?, defaultPicture: ProfilePicture?,
                               state: AddProfileViewModel.State, verificationRequired: Boolean?, onNameChanged: (String) -> Unit,
                               onDefaultProfile: (Boolean) -> Unit, onSelectPicture: () -> Unit, onCreateProfile: () -> Unit) {
    val fragment = LocalView.current.findFragment<TvAddProfileFragment>()
    val needsVerification = verificationRequired == true || state is AddProfileViewModel.State.NeedsVerification
    LaunchedEffect(needsVerification) {
        if (needsVerification) OttDialog.newInstance(body = R.string.profiles_add_profile_verification_required_tv_error)
            .setPrimaryButton(R.string.general_ok_button).setOnDismissListener { fragment.parentFragmentManager.popBackStack() }
            .show(fragment.childFragmentManager)
    }
    TvAddProfileScreen(
        profileName = name, avatarUrl = (selectedPicture ?: defaultPicture)?.imageUrl, isForKids = isDefault,
        onNameChange = onNameChanged, onChangeIconClick = onSelectPicture, onForKidsToggle = { onDefaultProfile(!isDefault) },
        onDoneClick = { if (state !is AddProfileViewModel.State.Loading) onCreateProfile() },
    )
}

/** The edit form on TV, behind the profile's PIN when it is locked. */
@Composable
internal fun EditProfileScreen(fragment: TvEditProfileFragment, profileName: String, selectedPicture: ProfilePicture?, pin: String?,
                               state: EditProfileViewModel.State, showPinGate: Boolean, showWrongPinError: Boolean) {
    val viewModel: EditProfileViewModel = viewModel()
    val profile = fragment.profile
    val loading = state is EditProfileViewModel.State.Loading
    var name by rememberSaveable { mutableStateOf(profileName) }
    if (showPinGate) TvProfileUnlockPinScreen(
        profile = profile, onPinComplete = { viewModel.unlockWithPin(profile.id, it) }, onCancel = { fragment.parentFragmentManager.popBackStack() },
        showError = showWrongPinError, onRetry = viewModel::resetState, isLoading = loading,
    ) else TvEditProfileScreen(
        profileName = name, avatarUrl = selectedPicture?.imageUrl ?: profile.avatarUrl, onNameChange = { name = it },
        onChangeIconClick = { fragment.openProfilePictureList(selectedPicture?.id ?: profile.avatarId) },
        onDoneClick = { if (!loading) viewModel.updateProfile(profile.id, name, profile.isKidMode, selectedPicture?.id ?: profile.avatarId, pin = pin) },
        showKidsBadge = profile.isKidMode,
    )
    if (state is EditProfileViewModel.State.Error) LaunchedEffect(state) { viewModel.resetState(); fragment.showErrorDialog(fragment.requireContext()) }
}

/** Tells that the profile could not be saved. */
internal fun BaseFragment.showErrorDialog(context: Context) =
    OttDialog.newInstance(message = R.string.profiles_save_profile_tv_error).setPrimaryButton(R.string.general_ok_button).show(childFragmentManager)
