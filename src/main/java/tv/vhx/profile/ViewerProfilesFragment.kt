/*
 * Shows the viewer profile picker as a Compose screen inside a fragment. The screen reads the
 * profile list, whether a profile can be added and the active profile id from a view model shared
 * across the activity, plus the connectivity state, and passes them with the fragment itself to
 * ViewerProfilesContent. While resumed, the fragment hides the browse views and other background
 * fragments from accessibility. It remembers what it hid so onPause can restore exactly those
 * views.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.vhx.BaseFragment
import tv.vhx.extension.hideBackgroundFragmentsForAccessibility
import tv.vhx.extension.restoreForAccessibility
import tv.vhx.home.BrowseAccessibilityManager
import tv.vhx.ui.AppTheme
import tv.vhx.util.ConnectivityHelper

class ViewerProfilesFragment : BaseFragment() {

    companion object {

        /**
         * Private key, written only by newInstance and read only by goToBrowseAfterSwitch.
         */
        private const val ARG_GO_TO_BROWSE_AFTER_SWITCH = "go_to_browse_after_switch"
        /**
         * These keys are public so other code can share the same strings, and this class never
         * reads them itself.
         */
        const val PROFILE_ADDED_RESULT_KEY = "profile_added_result"
        const val PROFILE_ID_KEY = "profile_id"
        const val IS_KID_KEY = "is_kid"

        fun newInstance(goToBrowseAfterSwitch: Boolean = false): ViewerProfilesFragment {
            return ViewerProfilesFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_GO_TO_BROWSE_AFTER_SWITCH, goToBrowseAfterSwitch)
                }
            }
        }
    }

    /**
     * Scoped to the activity, so other fragments of the same activity get this same instance and
     * its state outlives this fragment.
     */
    private val viewModel: ViewerProfilesViewModel by activityViewModels()

    /**
     * Read once on first access, and false when the fragment was built without an arguments
     * bundle.
     */
    internal val goToBrowseAfterSwitch: Boolean by lazy {
        arguments?.getBoolean(ARG_GO_TO_BROWSE_AFTER_SWITCH, false) ?: false
    }

    /**
     * Holds the views hidden in onResume so onPause restores that same list, and it is emptied
     * afterwards so a later pause restores nothing a second time.
     */
    private var hiddenBackgroundViews: List<View> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return ComposeView(requireContext()).apply {
            // Consume touches so they don't reach the views behind this one
            isClickable = true

            setContent {
                val profiles by viewModel.profiles.collectAsStateWithLifecycle()
                // Starting at true shows the add option until the flow first emits.
                val canAddProfile by viewModel.canAddProfile.collectAsStateWithLifecycle(initialValue = true)
                val activeProfileId by viewModel.activeProfileId.collectAsStateWithLifecycle()
                val isOnline = ConnectivityHelper.isOnlineAsState()

                AppTheme {
                    ViewerProfilesContent(
                        isOnline = isOnline,
                        fragment = this@ViewerProfilesFragment,
                        profiles = profiles,
                        canAddProfile = canAddProfile,
                        activeProfileId = activeProfileId
                    )
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Hide browse fragment views for accessibility
        (activity as? BrowseAccessibilityManager)?.hideBrowseViewsForAccessibility(true)
        hiddenBackgroundViews = hideBackgroundFragmentsForAccessibility()
    }

    override fun onPause() {
        // Restore browse fragment views when leaving this fragment
        (activity as? BrowseAccessibilityManager)?.hideBrowseViewsForAccessibility(false)
        restoreForAccessibility(hiddenBackgroundViews)
        hiddenBackgroundViews = emptyList()
        super.onPause()
    }

    override fun onBackPressed(): Boolean {
        return false
    }
}
