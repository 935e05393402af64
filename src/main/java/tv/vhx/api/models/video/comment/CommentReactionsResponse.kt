/*
 * Gson response body holding the list of reaction entries, one entry per comment.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

data class CommentReactionsResponse(
    @SerializedName("items") val items: List<CommentReactionItem> = emptyList()
)
