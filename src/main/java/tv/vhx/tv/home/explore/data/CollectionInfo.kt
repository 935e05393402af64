package tv.vhx.tv.home.explore.data

import tv.vhx.api.models.collection.Collection

/** A category row of the explore screen: its collection, and whether a featured row cycles through its items. */
data class CollectionInfo(val collection: Collection, val autoCycle: Boolean) {
    val id: Long get() = collection.id
    val title: String get() = collection.name
}
