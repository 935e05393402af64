/*
 * Gson wrapper for the profile_pictures array, which starts as an empty list by default.
 */
package tv.vhx.api.models.profile

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class ProfilePicturesResponse(
    @SerializedName("profile_pictures") val profilePictures: List<ProfilePicture> = listOf()
)
