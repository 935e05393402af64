/*
 * Gson model holding one comment ID and the reaction type names attached to it.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

data class CommentReactionItem(
    @SerializedName("comment_id") val commentId: Long,
    @SerializedName("reaction_types") val reactionTypes: List<String> = emptyList()
)
