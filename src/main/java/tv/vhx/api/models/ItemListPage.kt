package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** One page of a list of items. */
open class ItemListPage<T>(
    @SerializedName("items") open val items: List<T> = emptyList(),
    @SerializedName("pagination") open val pagination: Pagination = Pagination.empty
)
