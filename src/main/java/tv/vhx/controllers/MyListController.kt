/*
 * Asks the list manager whether the item is already listed, then removes or adds it and reports
 * which happened as a Result. With no signed-in user, the Single fails with IllegalStateException
 * before any request.
 */
package tv.vhx.controllers

import io.reactivex.Single
import tv.vhx.api.analytics.Screen
import tv.vhx.ui.item.ItemContext

/** Adds an item to the viewer's My List, or removes it, from [screen]. */
class MyListController(private val screen: Screen) {
    enum class Result { ADDED, REMOVED; fun isOnMyList() = this == ADDED }

    fun toggleWatchlist(itemContext: ItemContext<*>): Single<Result> {
        val manager = UserController.myListManager ?: return Single.error(IllegalStateException("Not signed in"))
        return manager.isOnMyList(itemContext.item).flatMap { onList ->
            if (onList) manager.removeFromWatchlist(itemContext, screen).toSingleDefault(Result.REMOVED)
            else manager.addToWatchlist(itemContext, screen).toSingleDefault(Result.ADDED)
        }
    }
}
