package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

/** Request body for posting a comment on a video, or a reply when [parentId] is set. */
data class NewComment(
    @SerializedName("content") val content: String,
    @SerializedName("parent_id") val parentId: Long? = null
)
