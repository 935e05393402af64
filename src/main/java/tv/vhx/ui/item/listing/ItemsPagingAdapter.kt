package tv.vhx.ui.item.listing

import com.valrebex.player.ott.models.Item
import tv.vhx.ui.item.ItemContext
import tv.vhx.ui.item.listing.header.ItemsListHeader

/** The rows of an item list: a header, then the items. */
class ItemsPagingAdapter {
    sealed class ListItem {
        data class Header(val header: ItemsListHeader) : ListItem()
        data class Content(val itemContext: ItemContext<Item>) : ListItem()
    }
}
