package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import java.util.Date
import tv.vhx.api.models.Customer

/** A comment on a video, with its replies (comments API). */
data class Comment(
    @SerializedName("id") val id: Long = 0,
    @SerializedName("content") val content: String = "",
    @SerializedName("video_id") val videoId: Long = 0,
    @SerializedName("parent_id") val parentId: Long? = null,
    @SerializedName("customer") val customer: Customer = Customer(),
    @SerializedName("created_at") val createdAt: Date? = null,
    @SerializedName("updated_at") val updatedAt: Date? = null,
    @SerializedName("likes_count") val likeCount: Int = 0,
    @SerializedName("reactions_count") val reactionsCount: Map<String, Int>? = null,
    @SerializedName("comments_count") val repliesCount: Int = 0,
    @SerializedName("replies") val replies: List<Comment>? = null,
    @SerializedName("pinned") val isPinned: Boolean = false,
    @SerializedName("creator") val isCreator: Boolean = false,
    @SerializedName("_links") val links: CommentLinks? = null
)
