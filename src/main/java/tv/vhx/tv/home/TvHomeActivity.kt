package tv.vhx.tv.home

import android.os.Bundle
import android.view.KeyEvent
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import tv.vhx.navigation.NavigationController
import tv.vhx.navigation.NavigationTarget
import tv.vhx.R
import tv.vhx.ui.compose.consent.showConsentBannerOnRequest
import tv.vhx.tv.home.explore.TvExploreFragment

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
        }
    }

    /** Shows [fragment] over the current screen; back returns to it. [tag] names the back stack entry. */
    fun navigateToFragment(fragment: Fragment, tag: String? = null) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.tv_home_content, fragment, tag)
            .addToBackStack(tag)
            .commit()
    }

    override fun navigateTo(target: NavigationTarget) = when (target) {
        is NavigationTarget.Screen -> navigateToFragment(target.fragment, target.tag)
        is NavigationTarget.Message -> Toast.makeText(this, target.text, Toast.LENGTH_LONG).show()
    }

    /** The shown screen sees key events first when it is a [KeyEventDispatcher]. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        (supportFragmentManager.findFragmentById(R.id.tv_home_content) as? KeyEventDispatcher)?.dispatch(event) == true ||
            super.dispatchKeyEvent(event)
}
