package tv.vhx.api.models.video.subtitle

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

/** A subtitle (text track) of a video. */
data class Subtitle(
    @SerializedName("id") var id: Long = 0,
    @SerializedName("label") var label: String? = null,
    @SerializedName("language") var language: String? = null,
    @SerializedName("kind") var kind: String? = null,
    @SerializedName("_links") var links: Links? = null
) {
    data class Links(@SerializedName("source") var source: Link? = null)

    val url: String? get() = links?.source?.href
}
