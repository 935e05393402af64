package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

/** The comments of a video that the viewer liked. */
data class CommentLikesResponse(
    @SerializedName("liked_comment_ids") val likedCommentIds: List<Long> = emptyList()
)
