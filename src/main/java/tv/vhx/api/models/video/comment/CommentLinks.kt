package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Link

/** A comment's HAL links: what the viewer may do with it, and where to delete it. */
data class CommentLinks(
    @SerializedName("permissions") var permissions: Link? = null,
    @SerializedName("delete") var delete: Link? = null
)
