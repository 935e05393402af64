/*
 * Gson model that reads the like total from the response's likes_count field.
 */
package tv.vhx.api.models.video.comment

import com.google.gson.annotations.SerializedName

data class LikeCountResponse(@SerializedName("likes_count") val likesCount: Int)
