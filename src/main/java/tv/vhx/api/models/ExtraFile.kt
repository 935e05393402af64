/*
 * Gson model of a downloadable extra that fills the player's Item through overridden fields and
 * gets toJsonFormat from JSONModel. fileUrl reads the file's address from the nested HAL links and
 * gives null when _links or its source entry is absent.
 */
package tv.vhx.api.models

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.Item
import com.valrebex.player.ott.models.Thumbnail
import com.valrebex.player.ott.models.Thumbnails
import java.util.Date

/** A downloadable extra of a collection or product (a PDF, an image, an audio file...). */
data class ExtraFile(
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
    @SerializedName("mime_type") var mimeType: String? = null,
    @SerializedName("size") var size: Long = 0,
    @SerializedName("_links") var links: Links? = null
) : JSONModel(), Item {
    /**
     * Mirrors the "_links" object, but maps only its "source" entry, so Gson drops any other link
     * names.
     */
    data class Links(@SerializedName("source") var source: Link? = null)

    /** Where the file itself is fetched from. */
    val fileUrl: String? get() = links?.source?.href
}
