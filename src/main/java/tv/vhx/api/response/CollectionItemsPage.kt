package tv.vhx.api.response

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import tv.vhx.api.models.ItemListPage
import tv.vhx.api.models.Pagination
import tv.vhx.api.models.collection.Collection

/** One page of a collection's items, with the title analytics reports the collection under. */
class CollectionItemsPage(
    items: List<Item> = emptyList(),
    pagination: Pagination = Pagination.empty,
    @SerializedName("analytics_title") var analyticsTitle: String? = null
) : ItemListPage<Item>(items, pagination) {

    /** This page, reported under the analytics title of [collection]. */
    fun updateAnalyticsTitle(collection: Collection): CollectionItemsPage =
        apply { analyticsTitle = collection.analyticsTitle ?: collection.title }
}
