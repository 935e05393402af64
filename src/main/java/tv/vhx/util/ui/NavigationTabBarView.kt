/*
 * Builds a horizontal tab bar from a menu resource. Styled attributes are read once at
 * construction, the menu is inflated into a MenuBuilder, and one NavigationTabBarItem is made per
 * menu item, with optional separator views between them. orderedMenuItems sets the tab order and
 * can move or drop the extra tab. Clicks go through onMenuSelected, which updates every item's
 * selection and then notifies onNavigationTabSelected; selectMenuItem changes only the highlight.
 * Callers address tabs by menu item id to toggle badges or get icons.
 */
package tv.vhx.util.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.view.menu.MenuBuilder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.onClick
import tv.vhx.extension.setMargins
import tv.vhx.util.Branded
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Constructs a dynamic Navigation Tab Bar view from a Menu resource.
 * Use 'navigation_tab_bar_item_layout' to change the layout for the Tab Bar menu items.
 */
class NavigationTabBarView : LinearLayout {



    // region Properties

    lateinit var menu: MenuBuilder
        /**
         * Assigned in setupMenu during construction, so it is set once any constructor returns;
         * outside code can read it but not replace it.
         */
        private set

    var onNavigationTabSelected: ((MenuItem) -> Unit)? = null

    private var menuResourceId: Int = -1

    private var itemLayout: Int = R.layout.navigation_tab_bar_item_layout

    /**
     * Stays -1 unless the separator attribute is set; setupMenu adds separators only when it is
     * positive.
     */
    private var separatorLayout: Int = -1

    /**
     * Null means no accent color was given; the -1 read default is turned into null in initView.
     */
    private var accentColor: Int? = null

    private var menuTintColor: Int? = null

    private var menuTextColor: Int? = null

    /**
     * Kept in display order; setupMenu also uses its being non-empty to decide whether a separator
     * comes before the next item.
     */
    private val tabBarItems = mutableListOf<NavigationTabBarItem>()

    private val separators = mutableListOf<View>()

    // endregion



    // region Constructors

    constructor(context: Context) : super(context) {
        initView(null)
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView(attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) :
            super(context, attrs, defStyle) {
        initView(attrs)
    }

    // endregion



    // region Init

    private fun initView(attrs: AttributeSet?) {

        attrs?.let {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavigationTabBarView, 0, 0)

            menuResourceId = typedArray.getResourceId(R.styleable.NavigationTabBarView_menu, menuResourceId)
            itemLayout = typedArray.getResourceId(R.styleable.NavigationTabBarView_itemLayout, itemLayout)
            separatorLayout = typedArray.getResourceId(R.styleable.NavigationTabBarView_separator, separatorLayout)
            // getColor falls back to -1, which the checks below treat as unset: accent becomes
            // null, while tint and text fall back to the text color ThemeManager derives from
            // tabBarBackgroundColor.
            accentColor = typedArray.getColor(R.styleable.NavigationTabBarView_accentColor, -1)
            menuTintColor = typedArray.getColor(R.styleable.NavigationTabBarView_menuTintColor, -1)
            menuTextColor = typedArray.getColor(R.styleable.NavigationTabBarView_menuTextColor, -1)

            if (accentColor != null && accentColor == -1) {
                accentColor = null
            }
            if (menuTintColor != null && menuTintColor == -1) {
                menuTintColor = ThemeManager.getTextColor(ThemeManager.getAttributeColor(
                        context,
                        R.attr.tabBarBackgroundColor
                ))
            }
            if (menuTextColor != null && menuTextColor == -1) {
                menuTextColor = ThemeManager.getTextColor(ThemeManager.getAttributeColor(
                        context,
                        R.attr.tabBarBackgroundColor
                ))
            }
            typedArray.recycle()
        }

        // When the Branded color for the current light or dark mode is null, the view keeps its
        // existing background.
        val backgroundColor = if (VHXApplication.preferences.useLightTheme) {
            Branded.lightTabBarColor
        } else {
            Branded.darkTabBarColor
        }
        if (backgroundColor != null) {
            setBackgroundColor(backgroundColor)
        }

        setupMenu()

    }

    // endregion


    private fun orderedMenuItems(): List<MenuItem> {

        // Example: items A, B, X, C with X as the extra tab and extraTabPosition 1 give A, X, B,
        // C; with extraTabPosition null, X is removed and not shown.
        val menuItems = getMenuItems(menu).toMutableList()
        val extraTabItem = getMenuItems(menu).find { it.itemId == R.id.action_extra_tab }

        if (extraTabItem != null) {
            menuItems.remove(extraTabItem)
            Branded.extraTabPosition?.let {
                menuItems.add(it, extraTabItem)
            }
        }

        return menuItems

    }

    private fun setupMenu() {

        menu = MenuBuilder(context)
        MenuInflater(context).inflate(menuResourceId, menu)

        val inflater = LayoutInflater.from(context)
        val disableMenuLabels = Branded.disableMenuLabels

        for (menuItem in orderedMenuItems()) {

            // Added only from the second item on and only with a positive layout, so separators
            // sit between tabs and never before the first; each is tinted with the divider color
            // derived from tabBarBackgroundColor.
            if (tabBarItems.isNotEmpty() && separatorLayout > 0) {
                val separator = inflater.inflate(separatorLayout, this, false).apply {
                    setBackgroundColor(ThemeManager.getDividerColor(ThemeManager.getAttributeColor(
                            context,
                            R.attr.tabBarBackgroundColor,
                    )))
                }
                addView(separator)
                separators.add(separator)
            }

            tabBarItems += NavigationTabBarItem(this, menuItem, itemLayout, accentColor, menuTintColor, menuTextColor).apply {

                // The handler focuses the tab view, then routes through onMenuSelected with this
                // item's own menu item.
                view.onClick(400L) {
                    view.requestFocus()
                    onMenuSelected(this@apply.menuItem)
                }

                // Read once before the loop, so it applies to every tab: the title is set GONE so
                // it takes no space, and the top margin is dropped to 0.
                if (disableMenuLabels) {
                    view.findViewById<View>(R.id.title).visibility = View.GONE
                    view.setMargins(top = 0)
                }

            }

        }

    }

    internal fun onMenuSelected(menuItem: MenuItem) {

        // Reflect selection.
        tabBarItems.forEach {
            // Every item is updated, so the previously selected tab is cleared in the same pass;
            // the listener fires even if this tab was already selected.
            it.isSelected = it.menuItem.itemId == menuItem.itemId
        }

        onNavigationTabSelected?.invoke(menuItem)

    }

    /**
     * Same highlight update as onMenuSelected but without invoking onNavigationTabSelected; an id
     * with no tab clears every selection.
     */
    fun selectMenuItem(menuItemId: Int) {
        tabBarItems.forEach { tabBarItem ->
            tabBarItem.isSelected = tabBarItem.menuItem.itemId == menuItemId
        }
    }

    /**
     * Does nothing for an unknown id. Showing sets VISIBLE at animation start so the 300 ms fade
     * to alpha 1 is seen; hiding fades to 0 and only then sets GONE, so the badge leaves the
     * layout after it fades.
     */
    fun setNotificationBadgeVisibility(menuItemId: Int, visible: Boolean) {

        tabBarItems.find { it.menuItem.itemId == menuItemId }?.let {

            if (visible) {
                it.notificationBadge.let { targetView ->
                    targetView.animate()
                            .alpha(1f)
                            .setDuration(300)
                            .withStartAction {
                                targetView.visibility = View.VISIBLE
                            }
                            .withEndAction {
                                targetView.alpha = 1f
                            }
                            .start()
                }
            } else {
                it.notificationBadge.let { targetView ->
                    targetView.animate()
                            .alpha(0f)
                            .setDuration(300)
                            .withEndAction {
                                targetView.visibility = View.GONE
                            }
                            .start()
                }
            }
        }
    }

    fun getIconView(menuItemId: Int): ImageView? {
        return tabBarItems.find { it.menuItem.itemId == menuItemId }?.icon
    }

}
