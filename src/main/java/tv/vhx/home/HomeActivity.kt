package tv.vhx.home

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import tv.vhx.BaseFragment
import tv.vhx.R
import tv.vhx.api.consent.ConsentPresenter
import tv.vhx.extension.applyTheme
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.search.SearchFragment
import tv.vhx.settings.SettingsFragment
import tv.vhx.ui.compose.consent.showConsentBannerOnRequest

/**
 * The phone app's home: the bottom tab bar and, above it, the screen of the selected tab.
 */
class HomeActivity : AppCompatActivity(), NavigationController {

    companion object {
        private const val TAB_BAR_TAG = "HOME_TAB_BAR"
        private const val SELECTED_TAB = "selected_tab"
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

    override fun navigateTo(target: NavigationTarget) = when (target) {
        is NavigationTarget.Screen -> navigateToFragment(target.fragment, target.tag)
        is NavigationTarget.Message -> Toast.makeText(this, target.text, Toast.LENGTH_LONG).show()
    }

    /** The screen of a tab; null while the tab has no screen in this build. */
    private fun newTabFragment(item: HomeTabBarItem): Fragment? = when (item) {
        HomeTabBarItem.SEARCH -> SearchFragment()
        HomeTabBarItem.PROFILE -> SettingsFragment()
        else -> null
    }
}
