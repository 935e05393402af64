package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.profile.ProfileSelectionSession
import tv.vhx.profile.TvViewerProfilesFragment
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.GoogleSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.ui.compose.consent.showConsentBannerOnRequest
import tv.vhx.tv.home.explore.TvExploreFragment

/**
 * The TV app's home: hosts the TV screens, one at a time.
 */
class TvHomeActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tv_home)
        showConsentBannerOnRequest(tv = true)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.tv_home_content, TvExploreFragment()).commit()
            // Where profiles are on, who's watching comes first; back there closes the app.
            val profilesOn = VHXApplication.preferences.run { userProfilesActive && isLoggedIn }
            if (profilesOn && !ProfileSelectionSession.hasSelectedProfile) {
                navigateToFragment(TvViewerProfilesFragment.newInstance(closeAppOnBack = true), TvViewerProfilesFragment::class.java.name)
            }
        }
    }

    /** Opens a profile screen (unlock, switch) over the current one. */
    fun openProfileOverlay(fragment: Fragment) = navigateToFragment(fragment, fragment.javaClass.name)

    /** Shows [fragment] over the current screen; back returns to it. [tag] names the back stack entry. */
    fun navigateToFragment(fragment: Fragment, tag: String? = null) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.tv_home_content, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    /** The store this install buys through, for the subscription screens. */
    val subscriptionHandler: SubscriptionHandler? by lazy {
        if (VHXApplication.wasInstalledFromAmazon) AmazonSubscriptionHandler(this) else GoogleSubscriptionHandler(this)
    }

    /** The viewer signed in or subscribed: their access is asked for again. */
    fun updatePermission() = AccessApiClient.refresh()

    /** The shown screen sees key events first when it is a [KeyEventDispatcher]. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (supportFragmentManager.findFragmentById(R.id.tv_home_content) as? KeyEventDispatcher)?.dispatch(event) == true ||
            super.dispatchKeyEvent(event)
}
