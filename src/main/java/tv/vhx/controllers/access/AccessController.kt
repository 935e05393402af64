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
}
