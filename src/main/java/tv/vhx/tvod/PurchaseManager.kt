package tv.vhx.tvod

import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController
import com.valrebex.player.ott.models.Item

/** Whether an item can only be watched by buying or renting it (not free, not in the viewer's subscription). */
object PurchaseManager {
    fun isPurchaseVideo(item: Item?): Boolean {
        val video = item as? Video ?: return false
        return !video.isFree && !UserController.isSubscriber && !video.productIds.isNullOrEmpty()
    }
}
