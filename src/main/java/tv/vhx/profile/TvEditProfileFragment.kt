/*
 * Edits a single viewer profile that arrives through the fragment arguments, drawing the screen
 * with Compose. The chosen picture, the PIN gate, the unlocked PIN and the wrong-PIN flag are kept
 * in local state flows. These are collected alongside the edit view model's state and passed to
 * EditProfileScreen. An effect keyed on that state moves the screen along: a valid PIN hides the
 * gate and stores the PIN, and a wrong PIN sets the error flag. Success hands the updated profile
 * to the activity-scoped profiles view model and pops the back stack, while picture choices come
 * back as a fragment result.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.ui.TvAppTheme

class TvEditProfileFragment : BaseFragment() {

    /**
     * Lazy, so the arguments are read only when first used; the !! throws if the fragment was
     * built without an ARG_PROFILE parcelable, as newInstance supplies.
     */
    internal val profile: ViewerProfile by lazy {
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }
    private val viewModel: EditProfileViewModel by viewModels()
    private val profilesViewModel: ViewerProfilesViewModel by activityViewModels()

    private val _selectedPicture = MutableStateFlow<ProfilePicture?>(null)
    /**
     * Lazy because it depends on profile; a locked profile starts behind the PIN gate, an unlocked
     * one starts without it.
     */
    private val _showPinGate: MutableStateFlow<Boolean> by lazy { MutableStateFlow(profile.isLocked) }
    /**
     * Stays null until the view model reports PinValid, then holds the PIN that state carried.
     */
    private val _pin = MutableStateFlow<String?>(null)
    private val _showWrongPinError = MutableStateFlow(false)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val state by viewModel.state.collectAsStateWithLifecycle()
                val selectedPicture by _selectedPicture.collectAsStateWithLifecycle()
                val showPinGate by _showPinGate.collectAsStateWithLifecycle()
                val pin by _pin.collectAsStateWithLifecycle()
                val showWrongPinError by _showWrongPinError.collectAsStateWithLifecycle()

                // Starts from the profile's current name, and rememberSaveable keeps the value
                // across activity recreation.
                var profileName by rememberSaveable { mutableStateOf(profile.name) }

                // Keyed on state, so this runs again on every new state value.
                LaunchedEffect(state) {
                    when (val currentState = state) {
                        is EditProfileViewModel.State.PinValid -> {
                            _pin.value = currentState.pin
                            _showPinGate.value = false
                        }
                        is EditProfileViewModel.State.WrongPin -> _showWrongPinError.value = true
                        is EditProfileViewModel.State.Success -> {
                            // A null updatedProfile skips the shared update, but the screen is
                            // still popped.
                            currentState.updatedProfile?.let(profilesViewModel::applyUpdate)
                            parentFragmentManager.popBackStack()
                        }
                        else -> _showWrongPinError.value = false
                    }
                }

                TvAppTheme {
                    EditProfileScreen(
                        fragment = this@TvEditProfileFragment,
                        profileName = profileName,
                        selectedPicture = selectedPicture,
                        pin = pin,
                        state = state,
                        showPinGate = showPinGate,
                        showWrongPinError = showWrongPinError
                    )
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Picture chosen in the picture selector; ignored when no URL came back
        setFragmentResultListener("profile_picture_result") { _, result ->
            val id = result.getInt("picture_id")
            // Bundle.getInt gives 0 when picture_id is missing, while a missing URL leaves the
            // current selection unchanged.
            result.getString("picture_url")?.let {
                _selectedPicture.value = ProfilePicture(id, it, 0f)
            }
        }
    }

    override fun onBackPressed(): Boolean {
        return false
    }

    companion object {
        private const val ARG_PROFILE = "profile"
        /**
         * Stores the profile under the same key that the profile property reads back.
         */
        fun newInstance(profile: ViewerProfile): TvEditProfileFragment =
            TvEditProfileFragment().apply { arguments = Bundle().apply { putParcelable(ARG_PROFILE, profile) } }
    }
}
