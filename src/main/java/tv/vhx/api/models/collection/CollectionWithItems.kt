package tv.vhx.api.models.collection

import tv.vhx.api.models.ItemListPage

/** A collection with the first page of its items. */
data class CollectionWithItems<T>(val collection: Collection, val itemsPage: ItemListPage<T>)
