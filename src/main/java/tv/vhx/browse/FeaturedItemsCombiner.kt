/*
 * Replaces each RowItem whose item id appears in the live content map with a copy carrying the
 * updated item. Other entries, nulls and the order stay unchanged, and an empty map returns the
 * input list itself.
 */
package tv.vhx.browse

import com.valrebex.player.ott.models.Item

internal suspend fun featuredItemsCombiner(baseItems: List<BrowseRowItem?>, currentLiveContent: Map<Long, Item>): List<BrowseRowItem?> {
    if (currentLiveContent.isEmpty()) {
        return baseItems
    }

    return baseItems.map { rowItem ->
        when (rowItem) {
            is BrowseRowItem.RowItem -> {
                val updatedItem = currentLiveContent[rowItem.itemContext.item.id]
                when {
                    updatedItem != null -> BrowseRowItem.RowItem(rowItem.itemContext.copy(item = updatedItem))
                    else -> rowItem
                }
            }
            else -> rowItem
        }
    }.toMutableList()
}
