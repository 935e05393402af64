/*
 * Turns an ItemContext into the header state of an item's details screen and passes dispatchAction
 * through unchanged.
 */
package tv.vhx.ui.item.header

import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.item.MetadataHolder
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.isPreorder
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.item.ItemContext

/** The header of an item: its title; a preorder line first, then the genres. */
object ItemHeaderViewStateFactory {
    fun from(itemContext: ItemContext<*>, dispatchAction: (ItemHeaderView.State.Action) -> Unit): ItemHeaderView.State {
        val item = itemContext.item
        val metadata = (item as? MetadataHolder)?.metadata
        // listOfNotNull drops each missing line. The preorder label appears only for a product in
        // preorder, and the genres line only when the join is non-empty; genres Drama and Comedy
        // give "Drama, Comedy".
        val subtitles = listOfNotNull(
            VHXApplication.context.getString(R.string.details_preorder_label).takeIf { item is OTTProduct && item.isPreorder() },
            metadata?.genres?.joinToString(", ") { it.name }?.takeIf { it.isNotEmpty() }
        ).map { ItemHeaderView.SubtitleItem(it) }
        // A collection shows its name; a null name falls back to the item title.
        return ItemHeaderView.State((item as? Collection)?.name ?: item.title, subtitles, dispatchAction)
    }
}
