package tv.vhx.api.models.video.subtitle

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

/** A subtitle (text track) of a video. */
data class Subtitle(
    @SerializedName("id") var id: Long = 0,
    @SerializedName("label") override var label: String? = null,
    @SerializedName("language") override var language: String? = null,
    @SerializedName("kind") var kind: String? = null,
    @SerializedName("_links") var links: Links? = null
) : com.valrebex.player.core.Subtitle {
    data class Links(@SerializedName("source") var source: Link? = null)

    override val url: String? get() = links?.source?.href

    /** The player's subtitle: this one already is. */
    fun toSubtitle(): com.valrebex.player.core.Subtitle = this
}
