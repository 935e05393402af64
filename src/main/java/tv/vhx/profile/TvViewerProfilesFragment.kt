/*
 * Shows the viewer profile screen on TV as Compose content, drawing profiles, whether a profile
 * can be added and the active profile id from a view model scoped to the host activity. The back
 * callback finishes the whole activity, but only when the fragment was created with the close-app
 * flag and is currently visible. Profiles are refreshed on resume while visible, and again each
 * time the fragment is shown if user profiles are enabled. Showing the fragment also bumps
 * refocusSignal so the content can react.
 */
package tv.vhx.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.vhx.BaseFragment
import tv.vhx.VHXApplication
import tv.vhx.ui.TvAppTheme
import tv.vhx.util.ConnectivityHelper

class TvViewerProfilesFragment : BaseFragment() {

    private val viewModel: ViewerProfilesViewModel by activityViewModels()

    private val closeAppOnBack: Boolean by lazy {
        // Yields false when there are no arguments or the key is absent.
        arguments?.getBoolean(ARG_CLOSE_APP_ON_BACK, false) ?: false
    }

    // Bumped each time the fragment becomes visible again so the UI can restore focus
    var refocusSignal by mutableStateOf(0)
        private set

    /**
     * Starts disabled; onAttach and onHiddenChanged decide whether back closes the app.
     */
    private val onBackPressedCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            requireActivity().finish()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered with this fragment as lifecycle owner, so the dispatcher drops the callback
        // once the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
        onBackPressedCallback.isEnabled = closeAppOnBack
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply {
            setContent {
                val profiles by viewModel.profiles.collectAsStateWithLifecycle()
                // Treated as false until the flow first emits.
                val canAddProfile by viewModel.canAddProfile.collectAsStateWithLifecycle(initialValue = false)
                val activeProfileId by viewModel.activeProfileId.collectAsStateWithLifecycle()
                val isOnline = ConnectivityHelper.isOnlineAsState()
                TvAppTheme {
                    ViewerProfilesContent(
                        isOnline,
                        this@TvViewerProfilesFragment,
                        profiles,
                        canAddProfile,
                        activeProfileId
                    )
                }
            }
        }

    override fun onResume() {
        super.onResume()
        // Skips the refresh while hidden; onHiddenChanged refreshes once the fragment is shown
        // again.
        if (!isHidden) viewModel.refresh()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Example: with closeAppOnBack true and hidden true, the callback is disabled, so back
        // goes to other handlers instead of finishing the activity.
        onBackPressedCallback.isEnabled = closeAppOnBack && !hidden
        // Incrementing observed Compose state makes readers of refocusSignal recompose on every
        // reshow.
        if (!hidden) refocusSignal++
        if (!hidden && VHXApplication.preferences.userProfilesEnabled) viewModel.refresh()
    }

    /**
     * Always reports the back press as not handled by this method.
     */
    override fun onBackPressed(): Boolean = false

    companion object {

        private const val ARG_CLOSE_APP_ON_BACK = "close_app_on_back"

        /**
         * Defaults to false, so back closes the app only when the caller asks for it.
         */
        fun newInstance(closeAppOnBack: Boolean = false): TvViewerProfilesFragment =
            TvViewerProfilesFragment().apply {
                arguments = bundleOf(ARG_CLOSE_APP_ON_BACK to closeAppOnBack)
            }
    }
}
