/*
 * Request body that sends one reaction type under the reaction_type JSON key.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

data class ReactionRequest(
    @SerializedName("reaction_type")
    val reactionType: String
)
