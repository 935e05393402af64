/*
 * Shows a screen for creating a viewer profile as a Compose view, fed by flows held in the
 * fragment plus the fragment's and the activity's view models. It starts in CHECKING and waits for
 * the view model to report whether verification is needed, then shows either the verification gate
 * or the form; a failed check closes the screen. Continue needs the main PIN and requests creation
 * with no token, while Create on the gate sends the typed code. Each new view model state then
 * leads to reauth, a return to the gate, a code error, or, on success, a fragment result and a
 * pop.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResult
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.extension.hideBackgroundFragmentsForAccessibility
import tv.vhx.extension.restoreForAccessibility
import tv.vhx.ui.AppTheme

class AddProfileFragment : BaseFragment() {

    /**
     * CHECKING lasts until verificationRequired is non-null; after that only the callbacks and the
     * NeedsVerification state move between VERIFY_GATE and FORM.
     */
    enum class Phase { CHECKING, VERIFY_GATE, FORM }

    /**
     * Scoped to this fragment, while profilesViewModel is shared through the activity, so the
     * profile list and createProfileDisabled come from the activity-wide instance.
     */
    private val viewModel by viewModels<AddProfileViewModel>()
    private val profilesViewModel by activityViewModels<ViewerProfilesViewModel>()

    /**
     * Fragment-held UI state read by the composition below; a null picture makes creation fall
     * back to the view model's default picture.
     */
    private val _selectedPicture = MutableStateFlow<ProfilePicture?>(null)
    private val _errorMessage = MutableStateFlow<String?>(null)
    private val _phase = MutableStateFlow(Phase.CHECKING)
    private val _verificationToken = MutableStateFlow<String?>(null)

    // Drives the red border on the verification code field.
    private val _showCodeError = MutableStateFlow(false)

    // Drives the red outline on the main account PIN field.
    private val _showMainPinError = MutableStateFlow(false)

    // The main account PIN entered on Continue; never persisted.
    private var capturedPin: String? = null

    // The verification code the user typed at the gate.
    private var capturedCode: String? = null

    // Create params captured when a profile creation is requested.
    private var pendingCreateName: String? = null
    /**
     * Holds the resolved picture id, which is the selected picture, else the default picture, else
     * null when neither is known.
     */
    private var pendingCreateImageId: Int? = null
    private var pendingCreateIsKidMode: Boolean = false

    /**
     * Filled in onResume and emptied in onPause, so each hide is matched by exactly one restore.
     */
    private var hiddenBackgroundViews: List<View> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // A clickable root takes taps on empty areas so they do not reach views beneath this
        // fragment.
        isClickable = true
        setContent {
            // Each flow is collected with the lifecycle, so collection pauses while the view is
            // below STARTED.
            val state by viewModel.state.collectAsStateWithLifecycle()
            val selectedPicture by _selectedPicture.collectAsStateWithLifecycle()
            val defaultPicture by viewModel.defaultPicture.collectAsStateWithLifecycle()
            val errorMessage by _errorMessage.collectAsStateWithLifecycle()
            val phase by _phase.collectAsStateWithLifecycle()
            val showCodeError by _showCodeError.collectAsStateWithLifecycle()
            val showMainPinError by _showMainPinError.collectAsStateWithLifecycle()
            val viewerProfiles by profilesViewModel.profiles.collectAsStateWithLifecycle()
            val verificationRequired by viewModel.verificationRequired.collectAsStateWithLifecycle()
            val verificationCheckFailed by viewModel.verificationCheckFailed.collectAsStateWithLifecycle()

            // Keyed on the flag, so the pop runs once when it turns true, not on every
            // recomposition.
            LaunchedEffect(verificationCheckFailed) {
                if (verificationCheckFailed) parentFragmentManager.popBackStack()
            }

            LaunchedEffect(verificationRequired) {
                // Only the initial check decides between the gate and the form.
                if (phase != Phase.CHECKING) return@LaunchedEffect
                // A null value keeps CHECKING, so a late answer still switches the phase; once the
                // phase has left CHECKING, later changes are ignored.
                _phase.value = when (verificationRequired) {
                    null -> Phase.CHECKING
                    true -> Phase.VERIFY_GATE
                    false -> Phase.FORM
                }
            }

            // Restarts whenever state changes to an unequal value, so each distinct state is
            // handled once.
            LaunchedEffect(state) {
                val s = state
                if (s is AddProfileViewModel.State.LoginRequired) {
                    val errMsg = _errorMessage.value
                    // Reauth opens only when no error is shown yet or the check is still pending;
                    // with a message already shown during the gate or form, a repeated
                    // LoginRequired does not reopen it.
                    if (errMsg == null || _phase.value == Phase.CHECKING) {
                        _errorMessage.value = getString(if (isKidMode) R.string.ensure_kid_limit_reauth_message else R.string.profile_creation_reauth_message)
                        showReauth()
                    }
                } else if (s is AddProfileViewModel.State.NeedsVerification) {
                    // The server asks for verification while the form is shown:
                    // go back to the gate and reset the view model state.
                    if (_phase.value == Phase.FORM) {
                        _errorMessage.value = null
                        _phase.value = Phase.VERIFY_GATE
                        viewModel.resetState()
                    }
                } else if (s is AddProfileViewModel.State.WrongCode) {
                    // Show the server's message and, on the gate, flag the code field.
                    _errorMessage.value = getString(R.string.profiles_verification_code_error)
                    // On the form only the message appears; the code field outline is set only on
                    // the gate, and onCreate clears it before the next attempt.
                    if (_phase.value == Phase.VERIFY_GATE) {
                        _showCodeError.value = true
                    }
                } else if (s is AddProfileViewModel.State.Success) {
                    // The profile id is sent as the index's string, or null when the new profile
                    // has no index; the kid flag comes from childMode.
                    setFragmentResult(
                        ViewerProfilesFragment.PROFILE_ADDED_RESULT_KEY,
                        bundleOf(
                            ViewerProfilesFragment.PROFILE_ID_KEY to s.newProfile.index?.toString(),
                            ViewerProfilesFragment.IS_KID_KEY to s.newProfile.childMode
                        )
                    )
                    parentFragmentManager.popBackStack()
                }
            }

            AppTheme {
                // createProfileDisabled counts as false when its result is a failure or null;
                // onCreate sends the typed code as verificationToken and resolves the picture in
                // the same way as onContinue.
                AddProfileContent(
                    phase = phase,
                    isKidMode = isKidMode,
                    state = state,
                    selectedPicture = selectedPicture,
                    defaultPicture = defaultPicture,
                    errorMessage = errorMessage,
                    showCodeError = showCodeError,
                    showMainPinError = showMainPinError,
                    viewerProfiles = viewerProfiles,
                    capturedCode = capturedCode,
                    createProfileDisabled = profilesViewModel.createProfileDisabled().getOrNull() ?: false,
                    onClose = { parentFragmentManager.popBackStack() },
                    onSelectPicture = {
                        openProfilePictureList(defaultSelectedPictureId = _selectedPicture.value?.id)
                    },
                    onPictureSelected = { picture -> _selectedPicture.value = picture },
                    onContinue = onContinue@{ name, pin ->
                        capturedPin = pin
                        // The main account PIN is required; show the red outline and stop.
                        if (pin.isBlank()) {
                            // capturedPin is set before this check, so a blank PIN still replaces
                            // any earlier value.
                            _showMainPinError.value = true
                            return@onContinue
                        }
                        _showMainPinError.value = false
                        // No verification code yet; a VerificationRequired state
                        // sends the user to the gate.
                        val imageId = _selectedPicture.value?.id ?: defaultPicture?.id
                        _errorMessage.value = null
                        pendingCreateName = name
                        // These mirror the arguments of the request that follows and are
                        // overwritten on every attempt.
                        pendingCreateImageId = imageId
                        pendingCreateIsKidMode = isKidMode
                        // With a null token the server may answer NeedsVerification, which
                        // switches from FORM to the gate in the state handler above.
                        viewModel.createProfile(
                            name = name,
                            profileImageId = imageId,
                            isKidMode = isKidMode,
                            verificationToken = null
                        )
                    },
                    onViewYourCode = {
                        _errorMessage.value = null
                        _phase.value = Phase.VERIFY_GATE
                    },
                    onCreate = { name, pin, code ->
                        // Clear the code error before a new attempt.
                        _showCodeError.value = false
                        capturedCode = code
                        val imageId = _selectedPicture.value?.id ?: defaultPicture?.id
                        _errorMessage.value = null
                        pendingCreateName = name
                        pendingCreateImageId = imageId
                        pendingCreateIsKidMode = isKidMode
                        viewModel.createProfile(
                            name = name,
                            profileImageId = imageId,
                            isKidMode = isKidMode,
                            verificationToken = code
                        )
                    },
                    onUpgrade = { UpgradePlanDialog.show(requireContext(), childFragmentManager, accessLevel) }
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Answers the picture list opened by onSelectPicture; the new picture is stored with 0f as
        // its third value.
        setFragmentResultListener("profile_picture_result") { _, result ->
            val pictureId = result.getInt("picture_id")
            // A result without a URL is dropped; a missing id would read as 0, since Bundle.getInt
            // defaults to 0.
            val pictureUrl = result.getString("picture_url") ?: return@setFragmentResultListener
            _selectedPicture.value = ProfilePicture(pictureId, pictureUrl, 0f)
        }
    }

    override fun onResume() {
        // Hiding runs after super, on every resume, so returning from another screen hides the
        // background again.
        super.onResume()
        // Accessibility: hide the views of the fragments behind this one
        hiddenBackgroundViews = hideBackgroundFragmentsForAccessibility()
    }

    override fun onPause() {
        // Accessibility: restore whatever was hidden in onResume
        restoreForAccessibility(hiddenBackgroundViews)
        hiddenBackgroundViews = emptyList()
        super.onPause()
    }

    override fun onBackPressed(): Boolean = false
}
