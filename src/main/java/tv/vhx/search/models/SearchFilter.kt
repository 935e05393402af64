package tv.vhx.search.models

import com.google.gson.annotations.SerializedName

/** A search filter (genre, year, cast...): [key] is its query parameter. */
data class SearchFilter(
    @SerializedName("key") val key: String,
    @SerializedName("title") val title: String? = null,
    @SerializedName("multiple") val multiple: Boolean = true
)
