package tv.vhx

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.home.HomeActivity

/**
 * The base of the phone screens shown in [HomeActivity]: back handling and the hooks the home
 * screen calls (sign-in changes, app to background and back, tab bar height, network retry).
 */
abstract class BaseFragment : Fragment() {

    val homeActivity: HomeActivity? get() = activity as? HomeActivity

    /** Whether the home screen recolours the status bar to match this screen. */
    open val updatesStatusBarColor: Boolean = true

    /** True when the screen handled the back press itself. */
    open fun onBackPressed(): Boolean = false

    open fun onAuthenticateStateChanged(isAuthenticated: Boolean) {}

    open fun onNetworkRetry() {}

    open fun onToolbarOptionsItemSelected(item: MenuItem): Boolean = false

    open fun onEnteredBackground() {}

    open fun onEnteredForeground() {}

    open fun onTabBarHeightChanged() {}

    /** Inflates the screen's layout. */
    open fun inflate(inflater: LayoutInflater, @LayoutRes layout: Int, container: ViewGroup?): View? =
        inflater.inflate(layout, container, false)

    /** Hands a result to whoever listens for [key] on this screen's fragment manager. */
    fun setResult(key: String, result: Bundle) = parentFragmentManager.setFragmentResult(key, result)

    /** Closes this screen. */
    fun finish() {
        val manager = parentFragmentManager
        if (manager.isStateSaved) return
        if (manager.backStackEntryCount > 0) manager.popBackStack() else manager.beginTransaction().remove(this).commit()
    }
}
