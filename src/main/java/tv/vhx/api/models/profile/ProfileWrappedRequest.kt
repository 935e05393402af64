/*
 * Wraps a ProfileRequest under a top-level "profile" key for Gson.
 */
package tv.vhx.api.models.profile

import com.google.gson.annotations.SerializedName

data class ProfileWrappedRequest(
    @SerializedName("profile")
    val profile: ProfileRequest,
)
