/*
 * Builds the ordered action list of an item's detail row. The caller first maps the item with
 * ratableType and passes that result to build. In build, a non-null type together with enabled
 * ratings puts the thumbs pair ahead of My List, the trailer and the remaining unlocked actions.
 */
package tv.vhx.ui.item.action.detailrow

import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.rating.RatableType
import tv.vhx.api.models.rating.RatingType
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.ItemActionsController

/** The detail-screen action row of an item: thumbs rating, My List, trailer, then its other actions. */
object DetailActionFactory {
    /**
     * Returns null for any item that is not a video, collection or product, and that null makes
     * build leave out both rating actions.
     */
    fun ratableType(item: Item): RatableType? = when (item) {
        is Video -> RatableType.VIDEO
        is Collection -> RatableType.COLLECTION
        is OTTProduct -> RatableType.PRODUCT
        else -> null
    }

    fun build(
        ratableType: RatableType?,
        unlockedActions: List<ItemActionsController.Action>,
        initialRating: RatingType?,
        ratingsEnabled: Boolean,
        useOnDemandLabels: Boolean,
        showLiveLabel: Boolean,
        showPreorderLabel: Boolean,
        showPlayTrailerButton: Boolean,
        isOnWatchlist: Boolean,
    ): List<DetailAction> = buildList {
        if (ratableType != null && ratingsEnabled) {
            // At most one of the pair is active: LIKE marks Like, DISLIKE marks NotForMe, and a
            // null rating leaves both inactive.
            add(DetailAction.Like(initialRating == RatingType.LIKE))
            add(DetailAction.NotForMe(initialRating == RatingType.DISLIKE))
        }
        if (ItemActionsController.Action.MY_LIST in unlockedActions) add(DetailAction.MyList(isOnWatchlist))
        if (showPlayTrailerButton) add(DetailAction.Trailer)
        // MY_LIST is filtered out here because it has already been placed before the trailer.
        // Every other unlocked action keeps its input order, duplicates included.
        unlockedActions.filter { it != ItemActionsController.Action.MY_LIST }.forEach { add(DetailAction.Secondary(it)) }
    }
}
