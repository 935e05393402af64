package tv.vhx

import android.os.Bundle
import android.widget.TextView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import tv.vhx.api.analytics.Screen
import tv.vhx.home.HomeActivity

/**
 * The base of the phone screens shown in [HomeActivity]: back handling and the hooks the home
 * screen calls (sign-in changes, app to background and back, tab bar height, network retry).
 */
abstract class BaseFragment : Fragment() {

    val homeActivity: HomeActivity? get() = activity as? HomeActivity

    /** The screen reported to analytics for what is done here. */
    open val screen: Screen = Screen.NONE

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

    /** True once the postponed enter transition has started (taps wait for it). */
    var hasStartedPostponedTransition: Boolean = true

    override fun postponeEnterTransition() {
        hasStartedPostponedTransition = false
        super.postponeEnterTransition()
    }

    override fun startPostponedEnterTransition() {
        hasStartedPostponedTransition = true
        super.startPostponedEnterTransition()
    }

    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    private var noNetworkOverlay: View? = null

    /** Covers the screen with a "no connection" notice; a tap retries ([onNetworkRetry]). */
    fun showNoNetworkOverlay() {
        val root = view as? ViewGroup ?: return
        if (noNetworkOverlay != null) return
        noNetworkOverlay = TextView(root.context).apply {
            setText(R.string.general_no_network_error)
            setBackgroundColor(android.graphics.Color.BLACK)
            setTextColor(android.graphics.Color.WHITE)
            gravity = android.view.Gravity.CENTER
            setOnClickListener { onNetworkRetry() }
            root.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }

    fun hideNoNetworkOverlay() {
        noNetworkOverlay?.let { (it.parent as? ViewGroup)?.removeView(it) }
        noNetworkOverlay = null
    }
}
