/*
 * Gson paging model in which every field defaults to zero or null.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName

/** Paging state of a list response. */
data class Pagination(
    @SerializedName("count") var count: Int = 0,
    @SerializedName("total") var total: Int = 0,
    @SerializedName("previous") var previous: Int? = null,
    @SerializedName("next") var next: Int? = null,
    @SerializedName("current") var current: Int? = null
) {
    companion object {
        /**
         * A getter, so each read builds a new instance and changes to its var fields never reach
         * other callers.
         */
        val empty: Pagination get() = Pagination()
    }
}
