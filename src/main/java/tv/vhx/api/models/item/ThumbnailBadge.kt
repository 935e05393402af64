package tv.vhx.api.models.item

import com.google.gson.annotations.SerializedName

/** A label drawn over an item's thumbnail. */
data class ThumbnailBadge(
    @SerializedName("label") var label: String? = null,
    @SerializedName("coming_soon") var comingSoon: Boolean? = null
)

/** An item that may carry thumbnail badges. */
interface ThumbnailBadgeHolder {
    val thumbnailBadges: List<ThumbnailBadge?>?
}
