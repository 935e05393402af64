/*
 * Gson model of one profile picture: id, image URL and a float position, plus a site id and
 * category that may be missing.
 */
package tv.vhx.api.models.profile

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProfilePicture(
    @SerializedName("id") val id: Int,
    @SerializedName("image_url") val imageUrl: String,
    @SerializedName("position") val position: Float,
    @SerializedName("site_id") val siteId: Int? = null,
    @SerializedName("category") val category: String? = null
)
