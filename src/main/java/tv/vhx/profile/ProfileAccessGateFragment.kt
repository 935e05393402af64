package tv.vhx.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import tv.vhx.BaseFragment
import tv.vhx.profile.compose.ProfileAccessGateScreen
import tv.vhx.ui.AppTheme

/**
 * Full-screen fragment that gates access to the current profile's content.
 * Leaving it pops the gate together with the back-stack entry beneath it; the profile
 * action additionally launches the profile gate in HomeActivity.
 */
class ProfileAccessGateFragment : BaseFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        return ComposeView(context).apply {
            // Consume all pointer events so touches do not reach fragments below.
            isClickable = true
            setContent {
                AppTheme {
                    ProfileAccessGateScreen(
                        onGoToProfiles = {
                            homeActivity?.clearPendingKidsBlockedDeepLink()
                            popGateAndAnchor()
                        },
                        onLaunchUserProfileGate = {
                            // Taken before the pop, which detaches this fragment from its activity.
                            val home = homeActivity
                            popGateAndAnchor()
                            home?.launchUserProfileGate()
                        }
                    )
                }
            }
        }
    }

    override fun onBackPressed(): Boolean {
        homeActivity?.clearPendingKidsBlockedDeepLink()
        popGateAndAnchor()
        // Always consumes back, so the default pop of only this fragment never runs.
        return true
    }

    /**
     * Pops this gate together with the back-stack entry beneath it (the anchor).
     * With fewer than two entries only the top entry is popped.
     */
    private fun popGateAndAnchor() {
        // Popping the anchor's name inclusively removes the anchor and every entry above it,
        // including this gate, e.g. stack [A, B, Gate] leaves [A].
        if (parentFragmentManager.backStackEntryCount >= 2) {
            val anchorName = parentFragmentManager
                .getBackStackEntryAt(parentFragmentManager.backStackEntryCount - 2)
                .name
            parentFragmentManager.popBackStackImmediate(
                anchorName,
                androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        } else {
            parentFragmentManager.popBackStackImmediate()
        }
    }
}
