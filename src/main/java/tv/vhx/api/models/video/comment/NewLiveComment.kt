/*
 * Request body for posting a comment on a video; when parentUri is set, it is sent as "comment",
 * which makes the post a reply.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

data class NewLiveComment(
    @SerializedName("content")
    var content: String,

    @SerializedName("video")
    var videoId: Long,

    @SerializedName("comment")
    // parent comment URI
    var parentUri: String? = null
)
