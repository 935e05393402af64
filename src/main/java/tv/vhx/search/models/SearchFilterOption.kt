package tv.vhx.search.models

import com.google.gson.annotations.SerializedName

/** One value of a search filter: [value] is sent, [title] is shown. */
data class SearchFilterOption(
    @SerializedName("value") val value: String,
    @SerializedName("title") val title: String? = null,
    @SerializedName("count") val count: Int? = null
)
