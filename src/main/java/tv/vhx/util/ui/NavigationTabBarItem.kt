/*
 * Inflates one tab view per menu item, adds it to the bar and recolours its icon and title
 * whenever isSelected changes.
 */
package tv.vhx.util.ui

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import tv.vhx.R

/**
 * One tab of a [NavigationTabBarView]: the menu item's icon and title, inflated from [itemLayout]
 * into the bar. A selected tab takes the accent colour.
 */
class NavigationTabBarItem(
    parent: NavigationTabBarView,
    val menuItem: MenuItem,
    itemLayout: Int,
    private val accentColor: Int?,
    private val tintColor: Int?,
    private val textColor: Int?,
) {

    val view: View = LayoutInflater.from(parent.context).inflate(itemLayout, parent, false)

    /**
     * The item layout must hold views with the ids icon, title and notification_badge, because
     * these properties are non-null.
     */
    val icon: ImageView = view.findViewById(R.id.icon)

    val title: TextView = view.findViewById(R.id.title)

    /**
     * Read before any colour is set, so a tab with no text colour can go back to the layout's own
     * colours.
     */
    private val defaultTitleColors: ColorStateList = title.textColors

    val notificationBadge: View = view.findViewById(R.id.notification_badge)

    var isSelected: Boolean = false
        set(value) {
            field = value
            view.isSelected = value
            // A selected tab uses the accent and falls back to the tint, and an unselected tab
            // uses the tint; a null colour removes the icon tint.
            val color = if (value) accentColor ?: tintColor else tintColor
            icon.imageTintList = color?.let { ColorStateList.valueOf(it) }
            val titleColor = if (value) accentColor ?: textColor else textColor
            if (titleColor != null) title.setTextColor(titleColor) else title.setTextColor(defaultTitleColors)
        }

    init {
        // The tab view's id matches the menu item id.
        view.id = menuItem.itemId
        icon.setImageDrawable(menuItem.icon)
        title.text = menuItem.title
        view.contentDescription = menuItem.title
        parent.addView(view)
        // Runs the setter once, so a new tab starts with the unselected colours.
        isSelected = false
    }
}

/** The visible items of a menu, in order. */
fun getMenuItems(menu: Menu): List<MenuItem> =
    (0 until menu.size()).map { menu.getItem(it) }.filter { it.isVisible }
