package tv.vhx.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import tv.vhx.R
import tv.vhx.profile.compose.TvProfileUnlockPinScreen
import tv.vhx.profile.compose.TvViewerProfilesScreen
import tv.vhx.tv.home.OttDialog
import tv.vhx.tv.home.TvHomeActivity

// What the TV profile screens show and do. Adding and editing profiles on TV are left out (README).

/** Opens [profile] over the TV home: a locked one asks for its PIN first, then the switch screen runs. */
private fun TvViewerProfilesFragment.openProfile(profile: ViewerProfile, activeProfileId: String?) {
    val home = activity as? TvHomeActivity ?: return
    home.openProfileOverlay(if (profile.isLocked && profile.id != activeProfileId) TvProfileUnlockFragment.newInstance(profile)
        else TvProfileLoadingFragment.newInstance(profile))
}

@Composable
internal fun ViewerProfilesContent(isOnline: State<Boolean>, fragment: TvViewerProfilesFragment, profiles: List<ViewerProfile>,
                                   canAddProfile: Boolean, activeProfileId: String?) {
    TvViewerProfilesScreen(
        profiles = profiles, showAddProfile = false,
        // Offline, only the active profile can be opened: a switch needs the server.
        onProfileClick = { if (isOnline.value || it.id == activeProfileId) fragment.openProfile(it, activeProfileId) },
        onProfileEditClick = {}, onAddProfileClick = {},
        selectedProfileId = activeProfileId, dimUnselected = !isOnline.value, restartKey = fragment.refocusSignal,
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
