/*
 * Hosts a Compose screen for unlocking the single viewer profile passed in through newInstance.
 * The view collects the view model's state with lifecycle awareness and renders it with
 * unlockContent inside the app theme. Whenever the state value changes, LaunchedEffect cancels the
 * previous run and starts unlockEffect again in a coroutine keyed on that state. Both helpers get
 * this fragment as their host.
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
import androidx.fragment.app.viewModels
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import tv.vhx.BaseFragment
import tv.vhx.ui.TvAppTheme

class TvProfileUnlockFragment : BaseFragment() {

    internal var verifiedPin: String? = null

    /**
     * Read lazily from the arguments that newInstance sets. The !! throws if the fragment was
     * created without them, so build it only through newInstance.
     */
    internal val profile by lazy {
        BundleCompat.getParcelable(
            requireArguments(),
            ARG_PROFILE,
            ViewerProfile::class.java,
        )!!
    }
    internal val viewModel: ProfileUnlockViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = ComposeView(requireContext()).apply {
        setContent {
            val state by viewModel.state.collectAsStateWithLifecycle()
            LaunchedEffect(state) {
                unlockEffect(this@TvProfileUnlockFragment, state)
            }
            TvAppTheme {
                unlockContent(this@TvProfileUnlockFragment, state)
            }
        }
    }

    override fun onBackPressed(): Boolean = false

    companion object {
        private const val ARG_PROFILE = "profile"

        fun newInstance(profile: ViewerProfile): TvProfileUnlockFragment {
            return TvProfileUnlockFragment().apply {
                arguments = Bundle().apply {
                    putParcelable(ARG_PROFILE, profile)
                }
            }
        }
    }
}
