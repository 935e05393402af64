/*
 * Hosts the home screen's bottom tab bar inside a HomeActivity, sliding it in and out during
 * fragment transitions and moving it off-screen or back with hide and show. A tab choice, whether
 * tapped on the NavigationTabBarView or made through selectTabItem, becomes a HomeTabBarItem that
 * is stored in selectedTabItem and passed to the listener from setOnTabSelectedListener. Only
 * selections made after the listener is set reach it. Both hide and show adjust for the cast mini
 * controller's height when that controller is missing or not visible.
 */
package tv.vhx.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import io.reactivex.disposables.Disposable
import tv.vhx.R
import tv.vhx.util.ui.NavigationTabBarView

class HomeTabBarFragment : Fragment() {

    private var navigationTabBarView: NavigationTabBarView? = null
    private var disposable: Disposable? = null
    private var tabSelectedListener: ((item: HomeTabBarItem) -> Unit)? = null

    /**
     * Lazy, so resources are read on first use rather than at construction, when the fragment has
     * no context yet; its only reads happen inside animation actions, after the view exists.
     */
    private val castMiniControllerHeight: Int by lazy {
        resources.getDimensionPixelSize(R.dimen.cast_mini_controller_icon_height)
    }
    var selectedTabItem: HomeTabBarItem? = null
    var onHiddenStateChanged: ((hidden: Boolean) -> Unit) = {}

    internal var castMiniController: View? = null

    companion object {
        const val ENTER_ANIM = R.anim.tab_bar_push_up_in
        const val EXIT_ANIM = R.anim.tab_bar_push_down_out
    }

    //region Lifecycle
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // The transit and nextAnim arguments are ignored: every entry uses the push-up animation
        // and every exit uses the push-down one.
        return if (enter) {
            AnimationUtils.loadAnimation(context, ENTER_ANIM)
        } else {
            AnimationUtils.loadAnimation(context, EXIT_ANIM)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Checks the host at creation and throws UnsupportedOperationException for any other
        // activity type.
        if (activity !is HomeActivity) {
            throw UnsupportedOperationException("The parent activity of a ${this::class.java.simpleName} should be a ${HomeActivity::class.java.simpleName}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.home_tab_bar, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupNavigation(view)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposable?.dispose()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        onHiddenStateChanged(hidden)
    }
    //endregion

    //region Setup
    private fun setupNavigation(view: View) {
        navigationTabBarView = view.findViewById(R.id.navigation_tab_bar_view)
        // findByMenuId returns BROWSE for an unknown id, so selectedTabItem is never null here and
        // the non-null assertion holds.
        navigationTabBarView?.onNavigationTabSelected = {
            selectedTabItem = HomeTabBarItem.findByMenuId(it.itemId)
            tabSelectedListener?.invoke(selectedTabItem!!)
        }

        castMiniController = view.findViewById(R.id.castMiniController)
    }
    //endregion

    //region API
    fun selectTabItem(homeTabBarItem: HomeTabBarItem) {
        // The listener below is called directly, so selectedTabItem is updated and the listener is
        // notified even if the bar view does not exist yet.
        navigationTabBarView?.selectMenuItem(homeTabBarItem.menuId)
        selectedTabItem = homeTabBarItem
        tabSelectedListener?.invoke(selectedTabItem!!)
    }

    fun setOnTabSelectedListener(listener: (item: HomeTabBarItem) -> Unit) {
        tabSelectedListener = listener
    }

    fun showNotificationBadge(tabBarItem: HomeTabBarItem) {
        navigationTabBarView?.setNotificationBadgeVisibility(tabBarItem.menuId, true)
    }

    fun hideNotificationBadge(tabBarItem: HomeTabBarItem) {
        navigationTabBarView?.setNotificationBadgeVisibility(tabBarItem.menuId, false)
    }

    fun hide() {
        // Does nothing if there is no view, before onCreateView or after the view is destroyed.
        // The post defers the work until after layout, so height is measured; a 56 px bar
        // therefore slides down by exactly 56 px.
        view?.let { view ->
            view.post {
                view.apply {
                    ViewCompat.animate(this)
                            .translationY(this.height.toFloat())
                            .withEndAction {
                                val castMiniView = castMiniController
                                // With no visible cast controller, the bar is pushed down by a
                                // further castMiniControllerHeight after the slide ends. For
                                // example, with a height of 40, the final offset is 56 + 40 = 96.
                                if (castMiniView == null || castMiniView.visibility != View.VISIBLE) {
                                    this.translationY = this.translationY + castMiniControllerHeight
                                }
                            }
                            .setDuration(200)
                            .start()
                }
            }
        }
    }

    fun show() {
        view?.let { view ->
            view.post {
                view.apply {
                    ViewCompat.animate(this)
                            .translationY(0f)
                            .withStartAction {
                                val castMiniView = castMiniController
                                if (castMiniView == null || castMiniView.visibility != View.VISIBLE) {
                                    // Runs before the slide starts and removes that extra offset,
                                    // so 96 becomes 56, and the bar then animates from there to 0.
                                    this.translationY = this.translationY - castMiniControllerHeight
                                }
                            }
                            .setDuration(200)
                            .start()
                }
            }
        }
    }
    //endregion

    //region HomeTabBarItem
    enum class HomeTabBarItem(val menuId: Int) {
        BROWSE(R.id.action_browse),
        SEARCH(R.id.action_search),
        LISTS(R.id.action_lists),
        PROFILE(R.id.action_profile);

        companion object {
            fun findByName(name: String): HomeTabBarItem {
                // Names must match exactly, including case; any other string falls back to BROWSE.
                return values().firstOrNull { it.name == name } ?: BROWSE
            }

            fun findByMenuId(id: Int): HomeTabBarItem {
                return values().firstOrNull { it.menuId == id } ?: BROWSE
            }
        }
    }
    //endregion
}
