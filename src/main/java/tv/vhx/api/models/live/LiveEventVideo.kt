/*
 * Gson model of a live event's video that satisfies the player's OttVideo. It maps live_status
 * onto liveStatus and fixes the remaining video properties to constant values.
 */
package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Thumbnails
import com.valrebex.player.ott.models.video.LiveStatus
import com.valrebex.player.ott.models.video.OttVideo
import java.util.Date

/** The video a live event streams now or streamed last. */
data class LiveEventVideo(
    @SerializedName("id") override var id: Long = 0,
    @SerializedName("title") override var title: String? = null,
    @SerializedName("description") override var description: String? = null,
    @SerializedName("live_status") var status: LiveStatus? = null,
    @SerializedName("scheduled_at") override var scheduledAt: Date? = null,
    @SerializedName("thumbnails") override var thumbnails: Thumbnails? = null,
    @SerializedName("created_at") override var createdAt: Date? = null,
    @SerializedName("updated_at") override var updatedAt: Date? = null,
    @SerializedName("url") override var pageUrl: String? = null,
    @SerializedName("site_id") override var siteId: Long? = null,
    @SerializedName("playback_features") override var playbackFeatures: List<String>? = null,
    @SerializedName("product_ids") override var productIds: List<Long>? = null
) : OttVideo {
    /**
     * True for every instance, whatever its status, including ENDED.
     */
    override val isLiveVideo: Boolean get() = true
    /**
     * Exposes the decoded live_status, which is null when the key is missing.
     */
    override val liveStatus: LiveStatus? get() = status
    /**
     * Always null, so a live event video reports no canonical collection.
     */
    override val canonicalCollectionId: Long? get() = null
}
