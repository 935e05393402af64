package tv.vhx.search.models

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination

/** One page of a filter's options. */
data class SearchFilterOptionsResponse(
    @SerializedName("items") val items: List<SearchFilterOption> = emptyList(),
    @SerializedName("pagination") val pagination: Pagination = Pagination.empty
)
