package tv.vhx.api.models.collection

import com.google.gson.annotations.SerializedName

/** Pictures a row draws over its items, one per position. */
data class Overlay(@SerializedName("assets") var assets: List<Asset>? = null) {
    data class Asset(
        @SerializedName("url") var url: String? = null,
        @SerializedName("position") var position: String? = null
    )
}
