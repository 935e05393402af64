/*
 * Parsed profile list, plus an optional maximum user-created count that stays null when omitted.
 */
package tv.vhx.api.models.profile

import com.google.gson.annotations.SerializedName

data class ProfilesResponse(
    @SerializedName("profiles")
    val profiles: List<UserProfile>,
    @SerializedName("max_user_created_profiles")
    val maxUserCreatedProfiles: Int? = null,
)
