/*
 * Builds a TV screen for adding a viewer profile, with a Compose UI backed by AddProfileViewModel
 * and a picture picked on a separate screen. The view model's state, default picture and
 * verification flags are collected as Compose state, while the name and the isDefault toggle are
 * kept locally with rememberSaveable. A chosen picture arrives through a fragment result and is
 * pushed into a flow that the UI reads. On success the activity-scoped ViewerProfilesViewModel is
 * refreshed before this screen is popped.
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
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.flow.MutableStateFlow
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.tv.home.OttDialog
import tv.vhx.ui.TvAppTheme

class TvAddProfileFragment : BaseFragment() {

    private val viewModel by viewModels<AddProfileViewModel>()
    private val profilesViewModel by activityViewModels<ViewerProfilesViewModel>()
    /**
     * Starts as null, meaning no explicit pick yet, so creation falls back to the view model's
     * default picture.
     */
    private val _selectedPicture = MutableStateFlow<ProfilePicture?>(null)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ) = ComposeView(requireContext()).apply {
        setContent {
            val viewModelState by viewModel.state.collectAsStateWithLifecycle()
            val selectedPicture by _selectedPicture.collectAsStateWithLifecycle()
            val defaultPicture by viewModel.defaultPicture.collectAsStateWithLifecycle()
            val verificationRequired by viewModel.verificationRequired.collectAsStateWithLifecycle()
            val verificationCheckFailed by viewModel.verificationCheckFailed.collectAsStateWithLifecycle()

            // Both values are saveable, so typed input survives configuration changes; isDefault
            // is sent to createProfile as isKidMode.
            var name by rememberSaveable { mutableStateOf("") }
            var isDefault by rememberSaveable { mutableStateOf(false) }

            // Keyed on the flag, so the effect reruns only when it changes, and the dialog appears
            // only when it becomes true.
            LaunchedEffect(verificationCheckFailed) {
                if (verificationCheckFailed) {
                    // Closing the dialog leaves this screen.
                    OttDialog.newInstance(
                        body = R.string.profiles_add_profile_verification_required_tv_error,
                    )
                        .setPrimaryButton(R.string.general_ok_button)
                        .setOnDismissListener {
                            parentFragmentManager.popBackStack()
                        }.show(childFragmentManager)
                }
            }

            // Keyed on the state object, so each new state is handled once per change rather than
            // on every recomposition.
            LaunchedEffect(viewModelState) {
                when (viewModelState) {
                    is AddProfileViewModel.State.Idle -> {}

                    is AddProfileViewModel.State.Error -> {
                        showErrorDialog(requireContext())
                    }

                    is AddProfileViewModel.State.Success -> {
                        // The profiles view model is shared with the activity, so refreshing it
                        // before popping lets the previous screen show the new profile.
                        profilesViewModel.refresh()
                        parentFragmentManager.popBackStack()
                    }

                    else -> {
                        // Do nothing
                    }
                }
            }
            TvAppTheme {
                // When creating, the id comes from the selected picture, else the default picture;
                // if both are null, null is passed.
                AddProfileContent(
                    name = name,
                    isDefault = isDefault,
                    selectedPicture = selectedPicture,
                    defaultPicture = defaultPicture,
                    state = viewModelState,
                    verificationRequired = verificationRequired,
                    onNameChanged = {
                        name = it
                    },
                    onDefaultProfile = {
                        isDefault = it
                    },
                    onSelectPicture = {
                        openProfilePictureList(defaultSelectedPictureId = selectedPicture?.id)
                    },
                    onCreateProfile = {
                        viewModel.createProfile(
                            name = name,
                            isKidMode = isDefault,
                            profileImageId = selectedPicture?.id ?: defaultPicture?.id,
                        )
                    },
                )
            }
        }
    }

    /**
     * The listener is registered here so a result delivered while this fragment is on the back
     * stack is received once it is started again.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // When the avatar selection screen finishes, it returns that result to us here.
        // Use this to set our selected picture, so the result can be displayed!
        setFragmentResultListener("profile_picture_result") { _, bundle ->
            val pictureId = bundle.getInt("picture_id")
            // Bundle.getInt yields 0 when "picture_id" is absent, so the URL is the field checked
            // for a valid result.
            val pictureUrl = bundle.getString("picture_url")

            // A result without a URL is ignored and keeps any earlier selection.
            if (pictureUrl != null) {
                // The result carries no position, so position is set to 0.
                _selectedPicture.value = ProfilePicture(
                    id = pictureId,
                    imageUrl = pictureUrl,
                    position = 0.0F,
                )
            }
        }
    }

    override fun onBackPressed() = false
}
