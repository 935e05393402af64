package tv.vhx.tv.home

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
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
import tv.vhx.tv.TvBaseFragment
import tv.vhx.tv.home.settings.TvSettingsFragment
import tv.vhx.tv.subscription.TvSubscriptionFragment

/**
 * The TV app's home: hosts the TV screens, one at a time.
 */
class TvHomeActivity : FragmentActivity(), NavigationController {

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

    private var storeStarted = false

    /** Opens sign in / subscribe in [mode] over the current screen; the store is started for it. */
    fun launchSubscription(mode: TvSubscriptionFragment.LaunchMode) {
        subscriptionHandler?.onResume().also { storeStarted = true }
        navigateToFragment(TvSubscriptionFragment.newInstance(mode), TvSubscriptionFragment::class.java.name)
    }

    @Deprecated("The shown screen takes back first")
    override fun onBackPressed() {
        if ((supportFragmentManager.findFragmentById(R.id.tv_home_content) as? TvBaseFragment)?.onBackPressed() != true) super.onBackPressed()
    }

    @Deprecated("The store answers purchases here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        subscriptionHandler?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (storeStarted) subscriptionHandler?.onDestroy()
    }

    /** The viewer signed in or subscribed: their access is asked for again. */
    fun updatePermission() = AccessApiClient.refresh()

    override fun navigateTo(target: NavigationTarget) = when (target) {
        is NavigationTarget.Screen -> navigateToFragment(target.fragment, target.tag)
        is NavigationTarget.Message -> Toast.makeText(this, target.text, Toast.LENGTH_LONG).show()
    }

    /** The remote's menu key opens the settings; the shown screen sees other key events first when it is a [KeyEventDispatcher]. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (event.keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_UP).also { if (it) navigateToFragment(TvSettingsFragment()) } ||
        (supportFragmentManager.findFragmentById(R.id.tv_home_content) as? KeyEventDispatcher)?.dispatch(event) == true ||
            super.dispatchKeyEvent(event)
}
