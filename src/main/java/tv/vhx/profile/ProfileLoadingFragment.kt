/*
 * Shows a full-screen Compose loading screen while a viewer profile switch runs, with its settings
 * read from the argument bundle that newInstance builds. Each argument is read lazily, on first
 * access, after the arguments are attached. onCreateView draws ProfileLoadingContent and launches
 * ProfileLoadingEffect once. Both receive this fragment and a shared flag, so they can read its
 * internal members and helpers: the download check and the back-stack pop.
 */
package tv.vhx.profile

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withStateAtLeast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.rx2.await
import tv.vhx.BaseFragment
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.home.HomeActivity
import tv.vhx.ui.AppTheme
import tv.vhx.util.Branded

/**
 * Full-screen loading screen shown while switching to a viewer profile.
 */
class ProfileLoadingFragment : BaseFragment() {

    override val updatesStatusBarColor: Boolean = false

    internal val viewModel: ViewerProfilesViewModel by activityViewModels()

    internal val profile: ViewerProfile by lazy {
        // The `!!` throws if the bundle has no profile; newInstance always writes one.
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }
    private val popToProfilesScreen: Boolean by lazy {
        // Defaults to true when the key is absent, which matches newInstance's default.
        requireArguments().getBoolean(ARG_POP_TO_PROFILES_SCREEN, true)
    }
    private val popInclusiveToTag: String? by lazy {
        requireArguments().getString(ARG_POP_INCLUSIVE_TO_TAG)
    }
    internal val pin: String? by lazy {
        requireArguments().getString(ARG_PIN)
    }
    internal val goToBrowseAfterSwitch: Boolean by lazy {
        requireArguments().getBoolean(ARG_GO_TO_BROWSE_AFTER_SWITCH, false)
    }

    internal val profileApi: VimeoOTTRemoteApiClient.ProfileRemoteApiClient by lazy {
        // Built once per fragment, using the branded site id and the stored user id.
        VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString())
            .profileApi(VHXApplication.preferences.userIdOrNone)
    }

    override fun onStart() {
        super.onStart()
        (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(requireActivity().window.decorView.windowToken, 0)
    }

    /**
     * Reports every back press as handled, so back does not leave this screen.
     */
    override fun onBackPressed(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {
        // A clickable root consumes touches, so they do not reach views underneath.
        isClickable = true
        setContent {
            // Starts false and is shared by the content and the effect, so a change made by one is
            // seen by the other.
            val allowFullscreenLoadingState = remember { mutableStateOf(false) }
            AppTheme {
                ProfileLoadingContent(fragment = this@ProfileLoadingFragment, allowFullscreenLoadingState = allowFullscreenLoadingState)
            }

            // Keyed on the fragment, so the same lambda instance survives recompositions.
            val callback: suspend CoroutineScope.() -> Unit = remember(this@ProfileLoadingFragment) {
                {
                    ProfileLoadingEffect(fragment = this@ProfileLoadingFragment, allowFullscreenLoadingState = allowFullscreenLoadingState)
                }
            }
            // The Unit key means the effect starts once when this content enters composition and
            // is not restarted by recomposition.
            LaunchedEffect(Unit, callback)
        }
    }

    internal suspend fun hasDownloadedContent(): Boolean {
        return try {
            val videos = VHXApplication.offlineContentDatabase.offlineVideos().all().await()
            // In kid mode, only kids-profile downloads count: three videos, none downloaded by a
            // kids profile, gives false. Otherwise, any stored video gives true.
            if (profile.isKidMode) videos.any { it.downloadedByKidsProfile } else videos.isNotEmpty()
        } catch (e: Throwable) {
            // Any failure reading the offline database is treated as having no downloads.
            false
        }
    }

    internal suspend fun navigateAfterSwitch() {
        // Suspends until the fragment is at least STARTED, so the back-stack pop does not run
        // after state is saved.
        lifecycle.withStateAtLeast(Lifecycle.State.STARTED) {}
        val tag = popInclusiveToTag
        // The first match wins: returning to the profiles screen overrides a given tag, and with
        // neither, only this entry is popped.
        when {
            popToProfilesScreen -> parentFragmentManager.popBackStack(ViewerProfilesFragment::class.java.name, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            tag != null -> parentFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            else -> parentFragmentManager.popBackStack()
        }
        homeActivity?.refreshStatusBarColor()
    }

    companion object {
        private const val ARG_PROFILE = "profile"
        private const val ARG_POP_TO_PROFILES_SCREEN = "pop_to_profiles_screen"
        private const val ARG_POP_INCLUSIVE_TO_TAG = "pop_inclusive_to_tag"
        private const val ARG_PIN = "pin"
        private const val ARG_GO_TO_BROWSE_AFTER_SWITCH = "go_to_browse_after_switch"
        private const val PROFILE_SWITCH_ANIMATION_MS = 1500L

        fun newInstance(
            profile: ViewerProfile,
            popToProfilesScreen: Boolean = true,
            popInclusiveToTag: String? = null,
            pin: String? = null,
            goToBrowseAfterSwitch: Boolean = false,
        ): ProfileLoadingFragment = ProfileLoadingFragment().apply {
            arguments = Bundle().apply {
                putParcelable(ARG_PROFILE, profile)
                putBoolean(ARG_POP_TO_PROFILES_SCREEN, popToProfilesScreen)
                // Null values are left out, so the matching getString reads null.
                if (popInclusiveToTag != null) putString(ARG_POP_INCLUSIVE_TO_TAG, popInclusiveToTag)
                if (pin != null) putString(ARG_PIN, pin)
                putBoolean(ARG_GO_TO_BROWSE_AFTER_SWITCH, goToBrowseAfterSwitch)
            }
        }
    }
}
