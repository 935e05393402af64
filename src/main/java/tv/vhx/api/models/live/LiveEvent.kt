package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date
import tv.vhx.api.models.JSONModel

/** A live event: a page that streams its live videos and keeps the past ones. */
data class LiveEvent(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("short_description") var shortDescription: String? = null,
    @SerializedName("thumbnail") var thumbnail: Thumbnail? = null,
    @SerializedName("thumbnails") override var thumbnails: Thumbnails? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("url") override var pageUrl: String? = null,
    @SerializedName("site_id") override var siteId: Long? = null,
    @SerializedName("playback_features") override var playbackFeatures: List<String>? = null,
    @SerializedName("latest_video") var latestVideo: LiveEventVideo? = null
) : JSONModel(), Item
