package tv.vhx.api.models.collection

/** A collection with the items of its first page. */
data class CollectionWithItems<T>(val collection: Collection, val items: List<T>)
