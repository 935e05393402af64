package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.JSONModel

/** A product of the site: a subscription or a title (or bundle) to buy, rent or pre-order. */
open class OTTProduct(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("thumbnail") var thumbnail: Thumbnail? = null,
    @SerializedName("thumbnails") override var thumbnails: Thumbnails? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("url") override var pageUrl: String? = null,
    @SerializedName("site_id") override var siteId: Long? = null,
    @SerializedName("playback_features") override var playbackFeatures: List<String>? = null,
    @SerializedName("type") var type: String? = null,
    @SerializedName("trailer_video_id") var trailerVideoId: Long? = null,
    @SerializedName("release_date") var releaseDate: Date? = null,
    @SerializedName("items_count") var itemsCount: Int = 0,
    @SerializedName("rental_period") var rentalPeriod: Int? = null
) : JSONModel(), Item {
    /** How many items the product holds, as rows show it. */
    fun getFormattedCount(): String =
        if (itemsCount > 0) VHXApplication.res.getQuantityString(R.plurals.models_items_count, itemsCount, itemsCount) else ""
}
