/*
 * Shows a Compose screen for unlocking a viewer profile, with a PIN-entry step and a forgot-PIN
 * step. The profile and two navigation flags come in through the fragment arguments and are read
 * lazily on first use. Fragment-owned state flows (the step, three error flags and a reset
 * counter) are collected in Compose together with the unlock view model's state and the
 * activity-scoped profile list. Each change of the view model state re-runs profileUnlockEffect
 * with the current step. While the fragment is resumed, background fragments are hidden from
 * accessibility, and they are restored on pause.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.extension.hideBackgroundFragmentsForAccessibility
import tv.vhx.extension.restoreForAccessibility
import tv.vhx.ui.AppTheme

/**
 * Fragment for profile unlock flow.
 * Handles both PIN entry and code verification for forgot PIN.
 */
class ProfileUnlockFragment : BaseFragment() {

    companion object {
        private const val ARG_PROFILE = "profile"
        private const val ARG_POP_TO_PROFILES_SCREEN = "pop_to_profiles_screen"
        private const val ARG_GO_TO_BROWSE_AFTER_SWITCH = "go_to_browse_after_switch"

        /**
         * Create instances through this factory so the lazy properties find their keys; the
         * defaults here match the fallbacks used when the booleans are read back.
         */
        fun newInstance(
            profile: ViewerProfile,
            popToProfilesScreen: Boolean = true,
            goToBrowseAfterSwitch: Boolean = false
        ): ProfileUnlockFragment = ProfileUnlockFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PROFILE, profile)
                putBoolean(ARG_POP_TO_PROFILES_SCREEN, popToProfilesScreen)
                putBoolean(ARG_GO_TO_BROWSE_AFTER_SWITCH, goToBrowseAfterSwitch)
            }
        }
    }

    internal enum class Step { PIN_ENTRY, FORGOT_PIN }

    /**
     * Throws if the fragment has no arguments or no profile under this key, so the fragment must
     * be built with newInstance.
     */
    internal val profile: ViewerProfile by lazy {
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }

    internal val popToProfilesScreen: Boolean by lazy {
        requireArguments().getBoolean(ARG_POP_TO_PROFILES_SCREEN, true)
    }

    internal val goToBrowseAfterSwitch: Boolean by lazy {
        requireArguments().getBoolean(ARG_GO_TO_BROWSE_AFTER_SWITCH, false)
    }

    /**
     * Fragment-scoped, so unlock progress belongs to this screen, while profilesViewModel is
     * shared with the hosting activity.
     */
    internal val viewModel: ProfileUnlockViewModel by viewModels()
    private val profilesViewModel: ViewerProfilesViewModel by activityViewModels()

    internal val _step = MutableStateFlow(Step.PIN_ENTRY)
    internal val _showPinError = MutableStateFlow(false)
    internal val _showCodeError = MutableStateFlow(false)
    internal val _showMainPinError = MutableStateFlow(false)
    /**
     * A StateFlow emits only on change, so a counter lets every bump reach the content as a new
     * pinResetKey, where a boolean set to the same value twice would not.
     */
    internal val _pinResetKey = MutableStateFlow(0)

    internal var verifiedPin: String? = null
    private var hiddenBackgroundViews: List<View> = emptyList()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            // Clickable so that taps on empty parts of this view are consumed here rather than
            // passing to views underneath.
            isClickable = true
            setContent {
                val uiState by viewModel.state.collectAsStateWithLifecycle()
                val step by _step.collectAsStateWithLifecycle()
                val showPinError by _showPinError.collectAsStateWithLifecycle()
                val showCodeError by _showCodeError.collectAsStateWithLifecycle()
                val showMainPinError by _showMainPinError.collectAsStateWithLifecycle()
                val pinResetKey by _pinResetKey.collectAsStateWithLifecycle()
                val profiles by profilesViewModel.profiles.collectAsStateWithLifecycle()

                // Keyed on uiState only: changing the step alone does not restart the effect, and
                // the step is read as it is when uiState changes.
                LaunchedEffect(uiState) {
                    profileUnlockEffect(viewModel, uiState, step)
                }

                AppTheme {
                    unlockContent(
                        step = step,
                        showPinError = showPinError,
                        uiState = uiState,
                        pinResetKey = pinResetKey,
                        profiles = profiles,
                        showMainPinError = showMainPinError,
                        showCodeError = showCodeError
                    )
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // The returned list is kept so onPause can restore exactly these views.
        hiddenBackgroundViews = hideBackgroundFragmentsForAccessibility()
    }

    override fun onPause() {
        // The list is cleared after restoring so a later pause without a resume does not restore
        // the same views again.
        restoreForAccessibility(hiddenBackgroundViews)
        hiddenBackgroundViews = emptyList()
        super.onPause()
    }

    override fun onBackPressed(): Boolean = false

}
