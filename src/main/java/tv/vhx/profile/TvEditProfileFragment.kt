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
import androidx.navigation.fragment.findNavController
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.ui.TvAppTheme

class TvEditProfileFragment : BaseFragment() {

    private val profile: ViewerProfile by lazy {
        // Throws if the argument is missing; newInstance always puts it.
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }
    private val viewModel: EditProfileViewModel by viewModels()
    private val profilesViewModel: ViewerProfilesViewModel by activityViewModels()

    private val _selectedPicture = MutableStateFlow<ProfilePicture?>(null)
    /**
     * Lazy because the initial value needs the fragment arguments. The gate starts shown only for
     * a locked profile.
     */
    private val _showPinGate: MutableStateFlow<Boolean> by lazy { MutableStateFlow(profile.isLocked) }
    private val _pin = MutableStateFlow<String?>(null)
    private val _showWrongPinError = MutableStateFlow(false)
    /**
     * The first element means different things by result. Under ProfileUpdated it is the pin.
     * Under ViewerUpdated it is the string "true" or "false", selecting disconnect or connect. The
     * third element is a picture id, applied only after the main call succeeds.
     */
    private var pendingUpdate: Triple<String, Boolean, Int?>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return ComposeView(requireContext()).apply {
            setContent {
                val state by viewModel.state.collectAsStateWithLifecycle()
                val selectedPicture by _selectedPicture.collectAsStateWithLifecycle()
                val showPinGate by _showPinGate.collectAsStateWithLifecycle()
                val pin by _pin.collectAsStateWithLifecycle()
                val showWrongPinError by _showWrongPinError.collectAsStateWithLifecycle()

                // rememberSaveable keeps the edited name across recreation, starting from the
                // stored profile name.
                var profileName by rememberSaveable { mutableStateOf(profile.name) }

                // Keyed on state, so this runs again on every new state value, and each branch
                // settles pendingUpdate.
                LaunchedEffect(state) {
                    when (val currentState = state) {
                        is StateData -> {
                            when (val data = currentState.data) {
                                is ProfileUpdated -> {
                                    // The picture is pushed only once the viewer update reports
                                    // success.
                                    pendingUpdate?.let { (pin, hidden, _) ->
                                        profilesViewModel.updateViewer(viewerId = profile.viewerId, pin = pin, hidden = hidden) { success ->
                                            if (success) {
                                                pendingUpdate?.let { (_, _, pictureId) ->
                                                    pictureId?.let { id -> profilesViewModel.updatePicture(profile.viewerId, id) }
                                                }
                                            }
                                        }
                                        // Cleared and reloaded right after the update call is
                                        // issued, without waiting for its callback.
                                        pendingUpdate = null
                                        viewModel.handle(EditProfileEvent.LoadData(profile.viewerId))
                                    }
                                }
                                is ViewerUpdated -> {
                                    // A plain string comparison; any value other than "true" or
                                    // "false" just drops the update and reloads.
                                    pendingUpdate?.let { (disconnect, _, _) ->
                                        when (disconnect) {
                                            "true" -> profilesViewModel.disconnectViewer(profile.viewerId) { success ->
                                                if (success) {
                                                    pendingUpdate?.let { (_, _, pictureId) ->
                                                        pictureId?.let { id -> profilesViewModel.updatePicture(profile.viewerId, id) }
                                                        // A successful disconnect leaves the screen instead
                                                        // of reloading. On failure pendingUpdate stays set
                                                        // and nothing reloads.
                                                        pendingUpdate = null
                                                        findNavController().navigateUp()
                                                    }
                                                }
                                            }
                                            "false" -> profilesViewModel.connectViewer(profile.viewerId) { success ->
                                                if (success) {
                                                    pendingUpdate?.let { (_, _, pictureId) ->
                                                        pictureId?.let { id -> profilesViewModel.updatePicture(profile.viewerId, id) }
                                                        // A successful connect stays on the screen and
                                                        // reloads the profile.
                                                        pendingUpdate = null
                                                        viewModel.handle(EditProfileEvent.LoadData(profile.viewerId))
                                                    }
                                                }
                                            }
                                            else -> {
                                                pendingUpdate = null
                                                viewModel.handle(EditProfileEvent.LoadData(profile.viewerId))
                                            }
                                        }
                                    }
                                }
                                is ProfilePictureUpdated -> {
                                    // The picture id here comes from the result data, not from
                                    // pendingUpdate.
                                    pendingUpdate = null
                                    profilesViewModel.updatePicture(profile.viewerId, data.id)
                                    viewModel.handle(EditProfileEvent.LoadData(profile.viewerId))
                                }
                                else -> {
                                    // Any other result discards a queued update unapplied.
                                    pendingUpdate = null
                                }
                            }
                        }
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
            // A missing id reads as 0, but only the URL decides whether the selection is taken.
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
        fun newInstance(profile: ViewerProfile): TvEditProfileFragment =
            TvEditProfileFragment().apply { arguments = Bundle().apply { putParcelable(ARG_PROFILE, profile) } }
    }
}
