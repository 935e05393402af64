package tv.vhx.controllers.access

import tv.vhx.VHXApplication
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ItemContext

/** Decides what the viewer may do with an item. */
object AccessController {

    /** A video plays when it is free or a current purchase (subscription included) on the device unlocks one of its products. */
    fun canWatch(itemContext: ItemContext<*>): Boolean {
        val video = itemContext.item as? Video ?: return false
        if (video.isFree) return true
        val productIds = video.productIds.orEmpty()
        return VHXApplication.database.purchases().list().blockingGet().any { !it.isExpired && it.productId in productIds }
    }

    /** A current purchase (subscription included) on the device is for [productId]. */
    fun isProductUnlocked(productId: Long): Boolean =
        VHXApplication.database.purchases().list().blockingGet().any { !it.isExpired && it.productId == productId }

    /** Coming-soon reminders are kept per viewer, so they need a signed-in user. */
    fun checkComingSoonReminder(itemContext: ItemContext<*>): AccessResult =
        if (VHXApplication.preferences.isLoggedIn) AccessResult.Granted else AccessResult.AccessDenied.NotAuthenticated

    /** Ratings are kept per viewer, so they need a signed-in user. */
    fun checkRating(): AccessResult =
        if (VHXApplication.preferences.isLoggedIn) AccessResult.Granted else AccessResult.AccessDenied.NotAuthenticated
}
