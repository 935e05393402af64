/*
 * Gson model of one profile read from the API; every field is nullable and defaults to null, so
 * absent keys stay null rather than failing parsing.
 */
package tv.vhx.api.models.profile

import com.google.gson.annotations.SerializedName

/**
 * Shares the name, profile_image_id and child_mode keys with ProfileRequest.
 */
data class UserProfile(
    @SerializedName("index")
    val index: Int? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("profile_image_id")
    val profileImageId: Int? = null,
    @SerializedName("profile_image_url")
    val profileImageUrl: String? = null,
    @SerializedName("child_mode")
    val childMode: Boolean? = null,
    @SerializedName("default_created")
    val defaultCreated: Boolean? = null,
    @SerializedName("pin_locked")
    val pinLocked: Boolean? = null,
)
