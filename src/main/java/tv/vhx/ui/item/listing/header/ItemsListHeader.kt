package tv.vhx.ui.item.listing.header

/** The row over an item list: its title (a season's name) and how many items it holds. */
data class ItemsListHeader(val title: String?, val itemsCount: Int?)
