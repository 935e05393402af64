/*
 * Hosts a Compose screen that edits one ViewerProfile taken from the fragment arguments, sending
 * UI callbacks to EditProfileViewModel and reacting to the states it emits. MutableStateFlow
 * fields hold dialog, error and PIN state that the composition collects. Plain var fields remember
 * which operation is pending, such as an update, a delete or a kids mode change, while email
 * verification runs. A Done or Delete action calls the view model, and a VerificationRequired
 * state opens email verification. EmailVerified then replays the pending delete or update with the
 * token, and Success writes the result to the activity-wide profile list and closes the screen.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.extension.hideBackgroundFragmentsForAccessibility
import tv.vhx.extension.restoreForAccessibility
import tv.vhx.ui.AppTheme

class EditProfileFragment : BaseFragment() {

    /**
     * Lazy because arguments can only be read once the fragment is attached. The !! throws if the
     * fragment was created without newInstance and has no parcelable under ARG_PROFILE.
     */
    private val profile: ViewerProfile by lazy {
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }

    private val viewModel: EditProfileViewModel by viewModels()
    /**
     * Scoped to the activity, so the profile list is shared beyond this fragment; Success applies
     * its result here.
     */
    private val profilesViewModel: ViewerProfilesViewModel by activityViewModels()
    private val _selectedPicture = MutableStateFlow<ProfilePicture?>(null)
    private val _showDeleteSheet = MutableStateFlow(false)
    private val _showEmailVerify = MutableStateFlow(false)
    private val _errorMessage = MutableStateFlow<String?>(null)
    /**
     * Lazy because it reads profile, which needs the arguments. A locked profile therefore starts
     * behind the PIN gate, and an unlocked one does not.
     */
    private val _showPinGate by lazy { MutableStateFlow(profile.isLocked) }
    /**
     * Holds the PIN passed to every update and delete call. Null means no PIN. It is set to an
     * empty string whenever a kids mode change restarts verification.
     */
    private val _pin = MutableStateFlow<String?>(null)
    private val _showWrongPinError = MutableStateFlow(false)
    private val _showMainPinError = MutableStateFlow(false)
    private val _showCodeError = MutableStateFlow(false)
    /**
     * Incremented whenever the PIN entry must be cleared and passed down as pinResetKey; only
     * changes of the value matter, not the number itself.
     */
    private val _pinResetKey = MutableStateFlow(0)

    private var deleteVerificationToken: String? = null
    private var forgotPinMode = false
    /**
     * Name, lock flag and picture id from the last Done click, kept so EmailVerified can resend
     * the same update with a token.
     */
    private var pendingUpdate: Triple<String, Boolean, Int>? = null
    /**
     * True once verification was demanded while the delete sheet was open. EmailVerified then
     * deletes the profile instead of replaying pendingUpdate.
     */
    private var pendingDelete = false
    private var pendingKidsRevokeName: String? = null
    private var pendingKidsModeRevoke = false
    private var pendingKidsModeEnable = false
    private var unlockedByKidsModeEnable = false

    @Suppress("DEPRECATION")

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): android.view.View {
        // A clickable root consumes touches, so taps do not fall through to views underneath this
        // screen.
        return ComposeView(requireContext()).apply {
            isClickable = true
            setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            val selectedPicture by _selectedPicture.collectAsStateWithLifecycle()
            val showDeleteSheet by _showDeleteSheet.collectAsStateWithLifecycle()
            val showEmailVerify by _showEmailVerify.collectAsStateWithLifecycle()
            val errorMessage by _errorMessage.collectAsStateWithLifecycle()
            val showPinGate by _showPinGate.collectAsStateWithLifecycle()
            val pin by _pin.collectAsStateWithLifecycle()
            val showWrongPinError by _showWrongPinError.collectAsStateWithLifecycle()
            val showMainPinError by _showMainPinError.collectAsStateWithLifecycle()
            val showCodeError by _showCodeError.collectAsStateWithLifecycle()
            val pinResetKey by _pinResetKey.collectAsStateWithLifecycle()
            val profiles by profilesViewModel.profiles.collectAsStateWithLifecycle()
            // Recomputed on every recomposition from the shared profile list.
            val hasLockedMainProfile = profiles.any { it.isMainProfile && it.isLocked }
            // Keyed on state, so the effects restart only when a different state value arrives; an
            // equal state emitted twice runs them once. selectedPicture is read when the effect
            // starts, not used as a key.
            LaunchedEffect(state) { runEditProfileEffects(state, selectedPicture) }
            AppTheme {
                EditProfileContent(
                    profile = profile,
                    hasLockedMainProfile = hasLockedMainProfile,
                    showPinGate = showPinGate,
                    pin = pin,
                    showWrongPinError = showWrongPinError,
                    state = state,
                    addPictureId = selectedPicture,
                    showDeleteSheet = showDeleteSheet,
                    onAddPictureClick = { parentFragmentManager.showProfilePicturesDialog(profile.avatarId) },
                    onDoneClick = { editedName, lockProfile, lockPicture -> pendingUpdate = Triple(editedName, lockProfile, lockPicture); viewModel.updateProfile(profile.id, editedName, lockProfile, lockPicture, pin = _pin.value) },
                    onDeleteClick = { _showDeleteSheet.value = true },
                    onDelete = { viewModel.initiateProfileDelete() },
                    onKidsModeEnable = { pendingKidsEnable ->
                        if (pendingKidsEnable) {
                            // Enabling kids mode clears any pending revoke, empties the PIN,
                            // resets the input and both errors, then opens email verification.
                            pendingKidsModeRevoke = false
                            _pin.value = ""
                            _pinResetKey.value += 1
                            _showCodeError.value = false
                            _showMainPinError.value = false
                            _showEmailVerify.value = true
                        } else {
                            // Disabling marks a revoke as pending and opens verification with a
                            // cleared PIN and input, keeping any code error already shown.
                            pendingKidsModeEnable = false
                            pendingKidsRevokeName = null
                            pendingKidsModeRevoke = true
                            _pin.value = ""
                            _pinResetKey.value += 1
                            _showMainPinError.value = false
                            _showEmailVerify.value = true
                        }
                    },
                    showEmailVerify = showEmailVerify,
                    pinResetKey = pinResetKey,
                    onEmailVerifyDismiss = {
                        pendingDelete = false
                        pendingKidsModeEnable = false
                        pendingKidsModeRevoke = false
                        pendingKidsRevokeName = null
                        _showEmailVerify.value = false
                        _showCodeError.value = false
                        _showMainPinError.value = false
                    },
                    onEmailVerified = { _pin.value = it; _showEmailVerify.value = false },
                    showMainPinError = showMainPinError,
                    showCodeError = showCodeError,
                    onMainPinConfirm = { pinValue ->
                        val matches = profiles.any { it.isMainProfile && it.isLocked }
                        if (matches) {
                            // Taken when the list contains a locked main profile: it marks a
                            // revoke pending, clears the PIN and input, and opens email
                            // verification.
                            _showMainPinError.value = false
                            unlockedByKidsModeEnable = true
                            pendingKidsModeEnable = false
                            pendingKidsRevokeName = null
                            pendingKidsModeRevoke = true
                            _pin.value = ""
                            _pinResetKey.value += 1
                            _showEmailVerify.value = true
                        } else {
                            // Otherwise it shows the main PIN error and clears the input, leaving
                            // verification closed.
                            _showMainPinError.value = true
                            _pinResetKey.value += 1
                        }
                    },
                    onMainPinDismiss = {
                        pendingKidsModeEnable = false
                        pendingKidsRevokeName = null
                        pendingKidsModeRevoke = false
                        _showMainPinError.value = false
                        _showCodeError.value = false
                    },
                    errorMessage = errorMessage,
                    onLock = { _showPinGate.value = true },
                    onSetPin = { viewModel.unlockWithPin(profile.id, it) },
                    onChangePin = { viewModel.unlockWithPin(profile.id, it) },
                    onRemovePin = { homeActivity?.navigateToFragment(ProfileLockFragment.newInstance(profile), null) },
                    onCancel = { finish() },
                    onErrorDismiss = { _errorMessage.value = null; viewModel.resetState() },
                )
            }
        }
        }
    }

    @Suppress("DEPRECATION")
    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Result from the picture dialog. The picture id defaults to 0 when the bundle lacks it.
        setFragmentResultListener("profile_picture_result") { _, bundle ->
            val pictureId = bundle.getInt("picture_id")
            val pictureUrl = bundle.getString("picture_url")
            // A result without a URL is ignored, so the previous selection stays.
            if (pictureUrl != null) {
                _selectedPicture.value = ProfilePicture(pictureId, pictureUrl, 0f)
            }
        }
        // The lock screen result is checked for pin_removed first, so new_pin is ignored when both
        // are present; with neither, nothing changes.
        setFragmentResultListener("profile_lock_result") { _, bundle ->
            if (bundle.getBoolean("pin_removed", false)) {
                _pin.value = null
                _showPinGate.value = false
            } else {
                val newPin = bundle.getString("new_pin")
                if (newPin != null) {
                    _pin.value = newPin
                    _showPinGate.value = false
                }
            }
        }
    }

    /**
     * Views hidden from accessibility while this fragment is resumed, kept so onPause can restore
     * exactly those views.
     */
    private var hiddenBackgroundViews: List<android.view.View> = emptyList()

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so background fragments are hidden only while this screen is in
        // front.
        hiddenBackgroundViews = hideBackgroundFragmentsForAccessibility()
    }

    override fun onPause() {
        // Restored before super.onPause, and the list is cleared so a later pause cannot restore
        // the same views twice.
        restoreForAccessibility(hiddenBackgroundViews)
        hiddenBackgroundViews = emptyList()
        super.onPause()
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    /** Follows the view model: the PIN gate opens, verification runs the pending change, a saved change closes the screen. */
    private fun runEditProfileEffects(state: EditProfileViewModel.State, selectedPicture: ProfilePicture?) {
        when (state) {
            is EditProfileViewModel.State.PinValid -> { _pin.value = state.pin; _showPinGate.value = false; _showWrongPinError.value = false }
            is EditProfileViewModel.State.WrongPin -> {
                // A wrong PIN while email verification is open is shown on the main PIN prompt;
                // otherwise it goes to the profile's own PIN gate. In both cases the input is
                // cleared.
                if (_showEmailVerify.value) _showMainPinError.value = true else _showWrongPinError.value = true
                _pinResetKey.value += 1
            }
            is EditProfileViewModel.State.WrongCode -> _showCodeError.value = true
            is EditProfileViewModel.State.VerificationRequired -> {
                // OR-ed so a delete flagged by an earlier round stays pending even though the
                // sheet is closed here.
                pendingDelete = pendingDelete || _showDeleteSheet.value
                _showDeleteSheet.value = false
                _showEmailVerify.value = true
            }
            is EditProfileViewModel.State.EmailVerified -> {
                _showEmailVerify.value = false
                // A pending delete wins over an update. Otherwise the stored update is resent with
                // the token, using the picked picture when one is selected. For example, stored
                // picture 3 and selected picture 7 sends 7; with no selection it sends 3. Nothing
                // is sent when pendingUpdate is null.
                if (pendingDelete) viewModel.deleteProfile(profile.id, state.verificationToken, _pin.value)
                else pendingUpdate?.let { (name, kids, picture) ->
                    viewModel.updateProfile(profile.id, name, kids, selectedPicture?.id ?: picture, state.verificationToken, _pin.value)
                }
            }
            is EditProfileViewModel.State.Success -> {
                // A non-null updatedProfile is applied to the shared list. When it is null, the
                // profile is removed from the list instead, and the screen closes either way.
                state.updatedProfile?.let(profilesViewModel::applyUpdate) ?: profilesViewModel.removeProfile(profile.id)
                finish()
            }
            is EditProfileViewModel.State.Error -> _errorMessage.value = state.message
            else -> {}
        }
    }

    companion object {
        private const val ARG_PROFILE = "profile"

        /**
         * Only this factory stores the profile under ARG_PROFILE, which the lazy profile property
         * requires.
         */
        fun newInstance(profile: ViewerProfile) = EditProfileFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PROFILE, profile)
            }
        }
    }
}
