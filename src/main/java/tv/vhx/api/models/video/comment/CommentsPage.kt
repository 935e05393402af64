/*
 * Gson model for one page of comments, read together with the pagination data that comes with that
 * page.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Pagination

data class CommentsPage(
    @SerializedName("items") val items: List<Comment> = emptyList(),
    @SerializedName("pagination") val pagination: Pagination
)
