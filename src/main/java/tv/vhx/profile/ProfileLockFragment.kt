/*
 * Runs a Compose screen that takes a viewer profile through lock setup in four steps: intro, email
 * verification, PIN entry and settings. The arguments carry the profile, a skip flag and an
 * optional verification token, and onCreate picks the first step from them. The composable
 * collects the fragment's own state flows, the lock view model's state and the activity-scoped
 * profile list. Two LaunchedEffect blocks react to step and state changes by resetting errors,
 * moving on to settings, or posting a result and finishing. ProfileLockContent receives the
 * fragment itself, so it can reach the internal fields.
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

class ProfileLockFragment : BaseFragment() {

    enum class Step {
        INTRO,
        EMAIL_VERIFY,
        PIN_ENTRY,
        SETTINGS
    }

    internal val profile: ViewerProfile by lazy {
        // The !! throws if the profile argument is missing; newInstance always stores it, so this
        // only fails for instances built some other way.
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }

    private val skipEmailVerify: Boolean by lazy {
        requireArguments().getBoolean(ARG_SKIP_EMAIL_VERIFY, false)
    }
    internal val viewModel: ProfileLockViewModel by viewModels()
    internal val profilesViewModel: ViewerProfilesViewModel by activityViewModels()

    /**
     * This step drives the whole screen; it starts at INTRO, but onCreate overwrites it before the
     * view exists.
     */
    internal val _step = MutableStateFlow(Step.INTRO)
    /**
     * Stays null until a PIN is set during PIN_ENTRY, then holds the updated profile so the screen
     * shows the new lock state instead of the argument copy.
     */
    private val _currentProfile = MutableStateFlow<ViewerProfile?>(null)

    // Tracks which step PIN entry should go back to
    internal var pinEntryBackStep = Step.INTRO

    // Verification token passed in through the arguments
    private val preloadedVerificationToken: String? by lazy {
        requireArguments().getString(ARG_VERIFICATION_TOKEN)
    }

    internal var pendingNewPin: String? = null
    internal var pendingAskVerificationUpdate: Boolean? = null

    // Error messages for displaying feedback to user
    internal val _errorMessage = MutableStateFlow<String?>(null)
    internal val _verificationToken = MutableStateFlow<String?>(null)

    internal val _showMainPinError = MutableStateFlow(false)
    internal val _showCodeError = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Determine where PIN entry should return to
        pinEntryBackStep = if (profile.isLocked) Step.SETTINGS else Step.INTRO

        // Set initial step based on skip_email_verify flag
        _step.value = when {
            // Examples: with skip set and a locked profile the screen opens on SETTINGS; with skip
            // set and an unlocked profile it opens on INTRO; without skip it opens on EMAIL_VERIFY
            // whatever the lock state.
            skipEmailVerify -> if (profile.isLocked) Step.SETTINGS else Step.INTRO
            else -> Step.EMAIL_VERIFY
        }

        // Pre-load verification token if provided externally
        preloadedVerificationToken?.let { token ->
            _verificationToken.value = token
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // A clickable root consumes touches, so taps do not fall through to the fragments
            // underneath.
            isClickable = true
            setContent {
                val state by viewModel.state.collectAsStateWithLifecycle()
                val step by _step.collectAsStateWithLifecycle()
                val askVerificationEnabled by viewModel.askVerificationEnabled.collectAsStateWithLifecycle()
                val askVerificationLoading by viewModel.isAskVerificationLoading.collectAsStateWithLifecycle()
                val currentProfile by _currentProfile.collectAsStateWithLifecycle()
                val errorMessage by _errorMessage.collectAsStateWithLifecycle()
                val showMainPinError by _showMainPinError.collectAsStateWithLifecycle()
                val showCodeError by _showCodeError.collectAsStateWithLifecycle()

                // Prefer the updated profile, falling back to the one from the arguments
                val effectiveProfile = currentProfile ?: profile

                // Observe profiles to check for locked main profile
                val profiles by profilesViewModel.profiles.collectAsStateWithLifecycle()
                // True only when some profile is both the main profile and locked; it is
                // recomputed on each emission of the profile list.
                val hasLockedMainProfile = profiles.any { it.isMainProfile && it.isLocked }
                // Keyed on step, so this runs once per step change, including the first
                // composition. Opening on INTRO therefore clears a preloaded token at once, so
                // such a token survives only while the step is EMAIL_VERIFY or PIN_ENTRY.
                LaunchedEffect(step) {
                    when (step) {
                        Step.PIN_ENTRY -> {
                            _showMainPinError.value = false
                            _showCodeError.value = false
                        }
                        Step.INTRO -> {
                            _verificationToken.value = null
                            _showCodeError.value = false
                        }
                        Step.SETTINGS -> {
                            _verificationToken.value = null
                        }
                        Step.EMAIL_VERIFY -> {}
                    }
                }
                // Keyed on state, so an equal state emitted again does not rerun the effect.
                // PinSet during PIN_ENTRY moves to SETTINGS with the returned profile; PinSet on
                // any other step posts a result and closes the screen.
                LaunchedEffect(state) {
                    when (val s = state) {
                        is ProfileLockViewModel.State.PinSet -> {
                            if (step == Step.PIN_ENTRY) {
                                _currentProfile.value = s.updatedProfile.toViewerProfile()
                                _step.value = Step.SETTINGS
                            } else {
                                // The result bundle is empty; NEW_PIN_KEY and PIN_REMOVED_KEY are
                                // not filled here.
                                setResult(RESULT_KEY, Bundle())
                                finish()
                            }
                        }
                        is ProfileLockViewModel.State.Error -> {
                            if (step == Step.PIN_ENTRY) {
                                // Example: on PIN_ENTRY, a message such as "Invalid Code" sets the
                                // code error, and "Wrong PIN" goes to _errorMessage. A null
                                // message compares as null, not true, so it reaches _errorMessage
                                // and clears it.
                                if (s.message?.contains("code", ignoreCase = true) == true) {
                                    _showCodeError.value = true
                                    _showMainPinError.value = false
                                } else {
                                    _errorMessage.value = s.message
                                }
                            } else {
                                _errorMessage.value = s.message
                            }
                        }
                        else -> {}
                    }
                }
                AppTheme {
                    ProfileLockContent(
                        fragment = this@ProfileLockFragment,
                        hasLockedMainProfile = hasLockedMainProfile,
                        profile = effectiveProfile,
                        askVerificationEnabled = askVerificationEnabled,
                        errorMessage = errorMessage,
                        step = step,
                        showMainPinError = showMainPinError,
                        state = state,
                        showCodeError = showCodeError,
                        askVerificationLoading = askVerificationLoading
                    )
                }
            }
        }
    }

    /**
     * Holds the views hidden in onResume so onPause can restore exactly that set.
     */
    private var hiddenBackgroundViews = emptyList<View>()

    override fun onResume() {
        super.onResume()
        // Hide the fragments behind for accessibility
        hiddenBackgroundViews = hideBackgroundFragmentsForAccessibility(this)
    }

    override fun onPause() {
        restoreForAccessibility(hiddenBackgroundViews)
        // Resetting the list means a later pause without a resume does not restore the same views
        // twice.
        hiddenBackgroundViews = emptyList()
        super.onPause()
    }

    // Override of BaseFragment methods
    override fun onBackPressed(): Boolean {
        // Back press is not consumed here
        return false
    }

    companion object {
        private const val ARG_PROFILE = "profile"
        private const val ARG_SKIP_EMAIL_VERIFY = "skip_email_verify"
        private const val ARG_VERIFICATION_TOKEN = "verification_token"
        const val RESULT_KEY = "profile_lock_result"
        const val NEW_PIN_KEY = "new_pin"
        const val PIN_REMOVED_KEY = "pin_removed"

        /**
         * A null verificationToken is still stored under its key, and reading it back yields null,
         * so onCreate preloads nothing.
         */
        fun newInstance(
            profile: ViewerProfile,
            skipEmailVerify: Boolean = false,
            verificationToken: String? = null
        ): ProfileLockFragment = ProfileLockFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PROFILE, profile)
                putBoolean(ARG_SKIP_EMAIL_VERIFY, skipEmailVerify)
                putString(ARG_VERIFICATION_TOKEN, verificationToken)
            }
        }
    }
}
