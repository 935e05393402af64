/*
 * The overview row for the top of a details screen. It rebuilds its action list from the item, the
 * calls to action, the My List state and a flag for play affordances. The constructor shows the
 * item-derived actions. updateActions fills in the calls to action and My List later, and
 * hidePlayRowAffordances removes the playable ones.
 */
package tv.vhx.tv.details.row

import androidx.leanback.widget.Action
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.DetailsOverviewRow
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.video.Video
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.action.CallToAction

/** The details row at the top: the item, and its actions (calls to action, trailer, My List, metadata). */
class ItemDetailsOverviewRow(val itemContext: ItemContext<Item>) : DetailsOverviewRow(itemContext.item) {

    /**
     * Each action's label is resolved when it is created. Call-to-action ids are their list
     * indexes, and the other actions use 100, 101 and 102, so ids stay distinct while there are
     * fewer than 100 calls to action.
     */
    sealed class ItemAction(id: Long, label: Int) : Action(id, VHXApplication.context.getString(label)) {
        class TvCallToAction(val callToAction: CallToAction, index: Int) : ItemAction(index.toLong(), labelOf(callToAction))
        object Trailer : ItemAction(100, R.string.tv_details_action_trailer)
        class MyList(val isOnMyList: Boolean) :
            ItemAction(101, if (isOnMyList) R.string.tv_details_action_my_list_remove else R.string.tv_details_action_my_list_add)
        object Metadata : ItemAction(102, R.string.tv_details_action_metadata)
    }

    private val item get() = itemContext.item
    private var ctas: List<CallToAction> = emptyList()
    private var isOnMyList: Boolean? = null
    private var showPlayAffordances = true

    init {
        // Swaps in an ArrayObjectAdapter with the same presenter selector, which the cast in
        // showActions depends on.
        actionsAdapter = ArrayObjectAdapter(actionsAdapter.presenterSelector)
        showActions()
    }

    /**
     * Replaces the previous values. A null isOnMyList leaves the My List action out.
     */
    fun updateActions(ctaList: List<CallToAction>, isOnMyList: Boolean?) {
        ctas = ctaList
        this.isOnMyList = isOnMyList
        showActions()
    }

    /** Coming-soon items can't be played: only My List and metadata stay. */
    fun hidePlayRowAffordances() {
        // Nothing here sets this back to true.
        showPlayAffordances = false
        showActions()
    }

    private fun showActions() {
        // A collection's trailer counts only when its id is above zero. Otherwise a product's
        // trailer video is used, and any other item has none.
        val trailer = (item as? Collection)?.trailerId?.takeIf { it > 0 } ?: (item as? OTTProduct)?.trailerVideoId
        // The metadata action is offered for items with interactive metadata, and for videos that
        // belong to a canonical collection.
        val hasMetadata = (item as? MetadataHolder)?.hasInteractiveMetadata == true || (item as? Video)?.canonicalCollectionId != null
        // The order is calls to action, trailer, My List, metadata. Example: two calls to action,
        // a trailer, not on My List and no metadata give ids 0, 1, 100 and 101. With play
        // affordances hidden, the same input gives only 101.
        val actions = (if (showPlayAffordances) ctas.mapIndexed { index, cta -> ItemAction.TvCallToAction(cta, index) } else emptyList()) +
            listOfNotNull(
                ItemAction.Trailer.takeIf { showPlayAffordances && trailer != null },
                isOnMyList?.let { ItemAction.MyList(it) },
                ItemAction.Metadata.takeIf { hasMetadata },
            )
        (actionsAdapter as ArrayObjectAdapter).setItems(actions, null)
    }

    private companion object {
        /**
         * Maps each call to action to its button label. CompleteRegistration and PendingPurchase
         * share one label.
         */
        fun labelOf(callToAction: CallToAction): Int = when (callToAction) {
            is CallToAction.ResumeWatching -> R.string.tv_details_action_resume
            is CallToAction.StartOver -> R.string.tv_details_action_start_over
            is CallToAction.StartWatching -> R.string.tv_details_action_watch
            CallToAction.WatchLive -> R.string.tv_details_action_watch_live
            CallToAction.CompleteRegistration, CallToAction.PendingPurchase -> R.string.tv_details_action_complete_registration
            is CallToAction.Purchase -> R.string.tv_details_action_purchase
            CallToAction.Login -> R.string.tv_details_action_sign_in
            CallToAction.Authenticate -> R.string.tv_details_action_sign_up
            CallToAction.Subscribe -> R.string.tv_details_action_subscribe
            is CallToAction.SetReminder -> R.string.tv_details_action_remind
            CallToAction.ViewPurchaseOptions -> R.string.tv_details_action_purchase_options
            CallToAction.HowToWatch -> R.string.tv_details_action_how_to_watch
            CallToAction.HowToUpgrade -> R.string.tv_details_action_how_to_upgrade
            is CallToAction.PreOrdered -> R.string.tv_details_action_pre_ordered
        }
    }
}
