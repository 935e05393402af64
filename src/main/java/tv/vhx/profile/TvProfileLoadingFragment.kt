/*
 * Shows a loading screen while the session switches to a chosen viewer profile, optionally with a
 * PIN. The composed screen launches one effect that requests the switch and waits at least 1.5
 * seconds. On success it stores the new token, revokes the old one and marks the profile active in
 * the activity-scoped view model. Navigation waits until the fragment is started, then pops back
 * past the profile selection entry. A failed switch shows an error dialog unless the profile is
 * already active.
 */
package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.BundleCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withStateAtLeast
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.rx2.await
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.client.remote.VimeoOTTRemoteApiClient
import tv.vhx.api.models.profile.ProfileRequest
import tv.vhx.profile.compose.TvProfileLoadingScreen
import tv.vhx.tv.home.OttDialog
import tv.vhx.ui.TvAppTheme
import tv.vhx.util.Branded

class TvProfileLoadingFragment : BaseFragment() {

    private val viewModel: ViewerProfilesViewModel by activityViewModels()

    private val profile: ViewerProfile by lazy {
        // Arguments must hold a profile, as newInstance ensures; without one the non-null
        // assertion throws on first access.
        BundleCompat.getParcelable(requireArguments(), ARG_PROFILE, ViewerProfile::class.java)!!
    }

    private val pin: String? by lazy {
        requireArguments().getString(ARG_PIN)
    }

    private val profileApi: VimeoOTTRemoteApiClient.ProfileRemoteApiClient by lazy {
        VimeoOTTRemoteApiClient.SiteRemoteAPIClient(Branded.siteId.toString()).profileApi(
            VHXApplication.preferences.userIdOrNone
        )
    }

    override fun onBackPressed(): Boolean = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val composeView = ComposeView(requireContext())
        composeView.setContent {
            TvAppTheme {
                TvProfileLoadingScreen(profile = profile)
            }
            LaunchedEffect(Unit) {
                // Captured before the switch so the previous token can be revoked afterwards; it
                // is empty when there is no session token, which skips revocation.
                val currentToken = VHXApplication.preferences.sessionOAuthToken?.accessToken ?: ""
                // Failed switch requests resolve to null
                val oauthRequest = async {
                    // Running the request in async overlaps it with the delay, so the screen shows
                    // for the longer of 1.5 seconds or the request time.
                    runCatching { profileApi.switch(profile.id, ProfileRequest(pin = pin)) }.getOrNull()
                }
                delay(1_500)
                // The let block yields true on success, so this condition holds only when the
                // switch resolved to null.
                if (oauthRequest.await()?.let { token ->
                        VHXApplication.preferences.sessionOAuthToken = token
                        if (currentToken.isNotEmpty()) {
                            // A failed revocation is ignored, because the new token is already
                            // saved.
                            runCatching { AccessApiClient.revokeToken(currentToken).await() }
                        }
                        viewModel.setActiveProfile(profile.id, token.accessToken)
                        // Suspends while the fragment is below STARTED, for example when the app
                        // is in the background, so back stack changes run only once it is started
                        // again.
                        awaitStarted()
                        popSelectionStack()
                        true
                    } == null
                ) {
                    awaitStarted()
                    // If the switch failed but this profile is already active, there is no error
                    // to report.
                    if (profile.id == viewModel.activeProfileId.value) {
                        popSelectionStack()
                    } else {
                        OttDialog.newInstance(
                            message = R.string.profiles_switching_profile_error,
                        )
                            .setPrimaryButton(R.string.general_ok_button)
                            .setOnDismissListener {
                                popSelectionStack()
                            }
                            .show(childFragmentManager)
                    }
                }
            }
        }
        return composeView
    }

    private suspend fun awaitStarted() {
        lifecycle.withStateAtLeast(Lifecycle.State.STARTED) { }
    }

    private fun popSelectionStack() {
        val selectionTag = TvViewerProfilesFragment::class.java.name
        // Searches for an entry named after the selection fragment. Popping it inclusively removes
        // it and everything above it, so [home, selection, pin, loading] becomes [home]. Without
        // such an entry only the top entry is popped.
        for (i in 0 until parentFragmentManager.backStackEntryCount) {
            if (parentFragmentManager.getBackStackEntryAt(i).name == selectionTag) {
                parentFragmentManager.popBackStack(selectionTag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                return
            }
        }
        parentFragmentManager.popBackStack()
    }

    companion object {
        private const val ARG_PROFILE = "profile"
        private const val ARG_PIN = "pin"

        fun newInstance(
            profile: ViewerProfile,
            pin: String? = null
        ): TvProfileLoadingFragment =
            TvProfileLoadingFragment().apply {
                arguments = bundleOf(ARG_PROFILE to profile).apply {
                    // The PIN key is left out when the PIN is null, so the pin property later
                    // reads null.
                    pin?.let { putString(ARG_PIN, it) }
                }
            }
    }
}
