package tv.vhx.api.models.video

import com.google.gson.annotations.SerializedName
import com.valrebex.player.ott.models.video.metadata.CastMember
import com.valrebex.player.ott.models.video.metadata.CrewMember
import com.valrebex.player.ott.models.video.metadata.Genre
import com.valrebex.player.ott.models.video.metadata.Tag

/** An item's descriptive metadata. */
data class VideoMetadata(
    @SerializedName("parent_name") var parentName: String? = null,
    @SerializedName("content_type") var contentType: String? = null,
    @SerializedName("season_number") var seasonNumber: Int? = null,
    @SerializedName("episode_number") var episodeNumber: Int? = null,
    @SerializedName("cast") var cast: List<CastMember>? = null,
    @SerializedName("crew") var crew: List<CrewMember>? = null,
    @SerializedName("genres") var genres: List<Genre>? = null,
    @SerializedName("tags") var tags: List<Tag>? = null
)
