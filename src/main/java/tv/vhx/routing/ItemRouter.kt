package tv.vhx.routing

import tv.vhx.api.analytics.Screen
import tv.vhx.navigation.NavigationTarget
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.ui.item.ItemContext

/** Where a TV card leads, from [screen]: the item's details page. */
class ItemRouter(val screen: Screen) {
    fun getTargetFor(itemContext: ItemContext<*>): NavigationTarget =
        NavigationTarget.Screen(TvItemDetailsFragment.newInstance(itemContext))
}
