package tv.vhx.search.models

import com.google.gson.annotations.SerializedName

/** The filters search offers. */
data class SearchFiltersResponse(@SerializedName("filters") val filters: List<SearchFilter> = emptyList())
