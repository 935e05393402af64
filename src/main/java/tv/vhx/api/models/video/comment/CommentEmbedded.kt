package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Customer

/** What a live comment embeds: its author and its replies. */
data class CommentEmbedded(
    @SerializedName("customer") var customer: Customer,
    @SerializedName("comments") var comments: List<LiveComment>? = null
)
