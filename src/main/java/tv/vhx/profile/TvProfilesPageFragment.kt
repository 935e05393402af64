/*
 * Collects the profile list, whether a profile can be added, the active profile id and a
 * connectivity flag, then passes them with this fragment as host to profilesContent. The view
 * model is scoped to the activity, so these values outlive a recreated fragment. Follow-up screens
 * leave through openOverlay.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.leanback.app.BrowseSupportFragment
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.TvAppTheme
import tv.vhx.util.ConnectivityHelper

/**
 * The "Profiles" tab in the TV Leanback browse rail. Renders the profile picker via Compose and
 * opens further profile screens as an overlay on the home activity.
 */
class TvProfilesPageFragment : Fragment(), BrowseSupportFragment.MainFragmentAdapterProvider {

    private val viewModel: ViewerProfilesViewModel by activityViewModels()
    /**
     * Created once per fragment and returned from getMainFragmentAdapter, so the browse fragment
     * always gets the same adapter instance.
     */
    private val mainFragmentAdapter = BrowseSupportFragment.MainFragmentAdapter(this)

    override fun getMainFragmentAdapter(): BrowseSupportFragment.MainFragmentAdapter<*> = mainFragmentAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = ComposeView(requireContext()).apply {
        setContent {
            val profiles by viewModel.profiles.collectAsStateWithLifecycle()
            // Given an explicit initial value of false, so canAddProfile reads as false until the
            // flow first emits.
            val canAddProfile by viewModel.canAddProfile.collectAsStateWithLifecycle(initialValue = false)
            val activeProfileId by viewModel.activeProfileId.collectAsStateWithLifecycle()
            val isOnline = ConnectivityHelper.isOnlineAsState()
            TvAppTheme {
                profilesContent(
                    isOnline = isOnline,
                    host = this@TvProfilesPageFragment,
                    profiles = profiles,
                    canAddProfile = canAddProfile,
                    activeProfileId = activeProfileId,
                )
            }
        }
    }

    /**
     * Does nothing when the fragment is detached or its activity is not a TvHomeActivity, because
     * the as? cast then yields null.
     */
    internal fun openOverlay(fragment: Fragment) {
        (activity as? TvHomeActivity)?.openProfileOverlay(fragment)
    }
}
