package tv.vhx.ui.item.action

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.analytics.SignUpLabel
import tv.vhx.ui.item.ItemContext

/** What an item's page offers the viewer: play it, or the gate (sign in, subscribe, buy) that stands before it. */
sealed class CallToAction {
    data class ResumeWatching(val itemContext: ItemContext<OttVideo>) : CallToAction()
    data class StartOver(val itemContext: ItemContext<OttVideo>) : CallToAction()
    data class StartWatching(val itemContext: ItemContext<OttVideo>) : CallToAction()
    object WatchLive : CallToAction()
    object CompleteRegistration : CallToAction()
    object PendingPurchase : CallToAction()
    /** Buy or rent the item's product ([productAccessInfo]: whether it can be bought now). */
    data class Purchase(val productAccessInfo: ProductAccessInfo) : CallToAction()
    object Login : CallToAction()
    object Authenticate : CallToAction()
    object Subscribe : CallToAction()
    data class SetReminder(val itemContext: ItemContext<Item>) : CallToAction()
    object ViewPurchaseOptions : CallToAction()
    object HowToWatch : CallToAction()
    object HowToUpgrade : CallToAction()
    data class PreOrdered(val itemContext: ItemContext<Item>) : CallToAction()

    data class ProductAccessInfo(val productId: Long?, val isAvailable: Boolean, val loadError: Throwable? = null)
}

/** The sign-up source reported when this action leads to sign up. */
val CallToAction.npawLabel: SignUpLabel?
    get() = when (this) {
        CallToAction.Subscribe, CallToAction.Authenticate -> SignUpLabel.watchNow
        else -> null
    }
