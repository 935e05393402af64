package tv.vhx.tv.home.explore.ui

import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.video.OttVideo
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.collection.Overlay
import tv.vhx.api.models.collection.ThumbnailType
import tv.vhx.api.models.item.getFeaturedVerticalThumbnailOrBlank
import tv.vhx.api.models.item.getListThumbnailOrBlank
import tv.vhx.ui.compose.CardItemState
import tv.vhx.ui.compose.LayoutModifiers

/** A row's cards (null: still loading) and the collection's overlay pictures. */
data class CardItemList(val overlays: List<Overlay.Asset>?, val items: List<CardItemState?>)

/** The card of this item in a row of [collection]; an item sold in products the user has none of is locked. */
fun Item.toCardItem(collection: Collection, layout: LayoutModifiers, unlockedProductIds: Set<Long>): CardItemState {
    val vertical = layout.thumbnailType == ThumbnailType.VERTICAL || layout.thumbnailType == ThumbnailType.VERTICAL_FEATURED
    val products = (this as? OttVideo)?.productIds.orEmpty()
    return CardItemState(
        id = id,
        title = title.orEmpty(),
        imageUrl = if (vertical) getFeaturedVerticalThumbnailOrBlank() else getListThumbnailOrBlank(),
        format = layout.thumbnailType,
        locked = products.isNotEmpty() && products.none { it in unlockedProductIds },
        item = this,
    )
}
