package tv.vhx.home

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.valrebex.player.chromecast.CastManager
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.consent.ConsentPresenter
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.live.LiveEvent
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.purchase.Purchase
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.extension.applyTheme
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.permission.PermissionManager
import tv.vhx.profile.ProfileAccessGateFragment
import tv.vhx.profile.ProfileSelectionSession
import tv.vhx.profile.ViewerProfilesFragment
import tv.vhx.profile.ViewerProfilesViewModel
import tv.vhx.search.SearchFragment
import tv.vhx.settings.SettingsFragment
import tv.vhx.tvod.PurchaseFragment
import tv.vhx.ui.compose.consent.showConsentBannerOnRequest
import tv.vhx.ui.subscription.LaunchAnimation
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.ui.subscription.SubscriptionFragment
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.GoogleSubscriptionHandler
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.playback.VHXPlayerService

/**
 * The phone app's home: the bottom tab bar and, above it, the screen of the selected tab.
 */
class HomeActivity : AppCompatActivity(), NavigationController {

    companion object {
        private const val TAB_BAR_TAG = "HOME_TAB_BAR"
        private const val SELECTED_TAB = "selected_tab"
        private const val SUBSCRIPTION_TAG = "tv.vhx.ui.subscription.SubscriptionFragment"
    }

    val tabBarFragment: HomeTabBarFragment
        get() = supportFragmentManager.findFragmentByTag(TAB_BAR_TAG) as HomeTabBarFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        applyTheme()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.home_tab_bar_container, HomeTabBarFragment(), TAB_BAR_TAG)
                .commitNow()
        }
        tabBarFragment.setOnTabSelectedListener(::showTab)
        // Cookie consent: the native banner when the controller asks for it, Ketch otherwise.
        showConsentBannerOnRequest(tv = false)
        ConsentPresenter(this).observe(this)
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The tab bar's view exists from here on.
        tabBarFragment.selectTabItem(HomeTabBarItem.findByName(savedInstanceState?.getString(SELECTED_TAB).orEmpty()))
        startProfileGates(atStart = savedInstanceState == null)
        // The welcome gate: sign up, sign in, or browse without an account (unless the QA settings hide it).
        val preferences = VHXApplication.preferences
        if (savedInstanceState == null && !preferences.isLoggedIn && !preferences.isBrowsingEnabled && !preferences.hideSubscriptionWelcomeGate) launchSubscriptionGate(LaunchOptions())
    }

    /** Back from the background: the screen shown hears of it. */
    override fun onRestart() {
        super.onRestart()
        (supportFragmentManager.findFragmentById(R.id.home_content) as? BaseFragment)?.onEnteredForeground()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(SELECTED_TAB, tabBarFragment.selectedTabItem?.name)
    }

    /** Shows the tab's screen in the content area, reusing it when it was shown before. */
    private fun showTab(item: HomeTabBarItem) {
        val current = supportFragmentManager.findFragmentById(R.id.home_content)
        if (current != null && current.tag == item.name) return
        val fragment = supportFragmentManager.findFragmentByTag(item.name) ?: newTabFragment(item) ?: return
        supportFragmentManager.beginTransaction().replace(R.id.home_content, fragment, item.name).commit()
    }

    /** The bottom tab bar's height in pixels (screens keep their content above it). */
    val tabBarHeight: Int get() = findViewById<View>(R.id.home_tab_bar_container).height

    /** Shows [fragment] over the current screen; back returns to it. [tag] names the back stack entry. */
    fun navigateToFragment(fragment: Fragment, tag: String? = null) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.home_content, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }


    /** Opens the page of an item picked from a list. */
    fun openItem(item: Item) {
        when (item) {
            is Collection -> navigateToFragment(CollectionFragment.newInstance(item.id), item.id.toString())
            is OttVideo -> navigateToFragment(VideoDetailFragment.newInstance(item.id), item.id.toString())
            is LiveEvent -> navigateToFragment(VideoDetailFragment.newInstance(item.latestVideo?.id ?: return), item.id.toString())
            is OTTProduct, is Purchase -> navigateToFragment(PurchaseFragment.newInstance(item.id), item.id.toString())
        }
    }

    override fun navigateTo(target: NavigationTarget) = when (target) {
        is NavigationTarget.Screen -> navigateToFragment(target.fragment, target.tag)
        is NavigationTarget.Message -> Toast.makeText(this, target.text, Toast.LENGTH_LONG).show()
    }

    // Viewer profiles: who's watching at the start, the kids content gate, the profile screens' results.
    private var pendingKidsBlockedDeepLink: Uri? = null

    private fun startProfileGates(atStart: Boolean) {
        val profilesViewModel = ViewModelProvider(this)[ViewerProfilesViewModel::class.java]
        supportFragmentManager.setFragmentResultListener(ViewerProfilesFragment.PROFILE_ADDED_RESULT_KEY, this) { _, _ -> profilesViewModel.refresh() }
        val preferences = VHXApplication.preferences
        if (!atStart || !preferences.userProfilesActive || !preferences.isLoggedIn) return
        if (!ProfileSelectionSession.hasSelectedProfile) launchUserProfileGate()
        // A link into the catalogue is not for a kids profile: the gate offers to switch profile first.
        if (intent?.data != null && preferences.activeProfileKidsMode) {
            pendingKidsBlockedDeepLink = intent.data
            navigateToFragment(ProfileAccessGateFragment(), ProfileAccessGateFragment::class.java.name)
        }
    }

    /** Shows who's watching; choosing a profile goes on to Browse. */
    fun launchUserProfileGate() =
        navigateToFragment(ViewerProfilesFragment.newInstance(goToBrowseAfterSwitch = true), ViewerProfilesFragment::class.java.name)

    fun clearPendingKidsBlockedDeepLink() {
        pendingKidsBlockedDeepLink = null
    }

    /** Colours the status bar as the screen on top asks. */
    fun refreshStatusBarColor() {
        val top = supportFragmentManager.findFragmentById(R.id.home_content) as? BaseFragment
        if (top?.updatesStatusBarColor != false) window.statusBarColor = ThemeManager.getAppBackgroundColor(this)
    }

    private val playerService by lazy { VHXPlayerService(this) }
    private val castManager by lazy { CastManager() }

    /** Hands the app's player service to [callback] (at once: it lives as long as this screen). */
    fun requestVHXPlayerService(callback: (VHXPlayerService) -> Unit) = callback(playerService)

    fun requestCastManager(callback: (CastManager) -> Unit) = callback(castManager)

    /** Shows the cast button of [menu] only while a cast device is connected. */
    fun setUpMediaRouteButton(menu: Menu, itemId: Int) { menu.findItem(itemId)?.isVisible = castManager.isConnected }

    /** The subscription gate when it shows. */
    fun findSubscriptionFragment(): BaseFragment? = supportFragmentManager.findFragmentByTag(SUBSCRIPTION_TAG) as? BaseFragment

    /** The store this install buys through: Amazon's when installed from its store, Google Play's otherwise. */
    val subscriptionHandler: SubscriptionHandler? by lazy {
        if (VHXApplication.wasInstalledFromAmazon) AmazonSubscriptionHandler(this) else GoogleSubscriptionHandler(this)
    }
    private var storeStarted = false

    /** Shows the sign-in, sign-up and subscription gate over the app. */
    fun launchSubscriptionGate(options: LaunchOptions) {
        if (findSubscriptionFragment() != null) return
        subscriptionHandler?.onResume().also { storeStarted = true }
        val (enter, exit) = if (options.launchAnimation == LaunchAnimation.SLIDE) R.anim.push_up_in to R.anim.push_down_out
            else android.R.anim.fade_in to android.R.anim.fade_out
        supportFragmentManager.beginTransaction().setCustomAnimations(enter, exit)
            .add(android.R.id.content, SubscriptionFragment.newInstance(options.skipStart, options.analyticsView), SUBSCRIPTION_TAG)
            .commit()
    }

    /** Removes the gate: at once when [now] (a new gate follows), else after the gate's own calls (back, then onSubscribeSuccess). */
    private fun closeSubscriptionGate(now: Boolean = false) {
        findSubscriptionFragment()?.let { supportFragmentManager.beginTransaction().remove(it).apply { if (now) commitNow() else commit() } }
    }

    /** The gate ended with the viewer signed in (and subscribed): the app reads the viewer's access again. */
    fun onSubscribeSuccess() {
        AccessApiClient.refresh()
        // The profiles' client is built again now that the user id is stored (the token, stored first, already told of the sign-in).
        ViewModelProvider(this)[ViewerProfilesViewModel::class.java].refresh()
        (supportFragmentManager.findFragmentById(R.id.home_content) as? BaseFragment)?.onAuthenticateStateChanged(true)
        startProfileGates(atStart = true)
    }

    /** Signs the viewer out and shows the welcome gate again. */
    fun signOut() {
        VHXApplication.signOut()
        closeSubscriptionGate(now = true)
        launchSubscriptionGate(LaunchOptions())
    }

    @Deprecated("Back goes to the gate first")
    override fun onBackPressed() {
        val gate = findSubscriptionFragment() ?: return super.onBackPressed()
        if (gate.onBackPressed()) return
        // Without an account and without browsing, the gate is the app: back leaves it.
        if (!VHXApplication.preferences.isLoggedIn && !VHXApplication.preferences.isBrowsingEnabled) finish() else closeSubscriptionGate()
    }

    override fun onResume() {
        super.onResume()
        if (storeStarted) subscriptionHandler?.onResume()
    }

    @Deprecated("The store answers purchases here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        subscriptionHandler?.onActivityResult(requestCode, resultCode, data)
    }

    fun launchSubscriptionGateIfNeeded(force: Boolean, options: LaunchOptions) {
        if (force || !PermissionManager.hasPermission()) launchSubscriptionGate(options)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (storeStarted) subscriptionHandler?.onDestroy()
        if (isFinishing) playerService.destroyPlayer()
    }

    /** The screen of a tab; null while the tab has no screen in this build. */
    private fun newTabFragment(item: HomeTabBarItem): Fragment? = when (item) {
        HomeTabBarItem.BROWSE -> BrowseFragment()
        HomeTabBarItem.SEARCH -> SearchFragment()
        HomeTabBarItem.LISTS -> ListsFragment()
        HomeTabBarItem.PROFILE -> SettingsFragment()
        else -> null
    }
}
