package tv.vhx.api.models.live

import com.google.gson.annotations.SerializedName

/** A participant of a live event's chat or Q&A. */
data class LiveEngagementUser(
    @SerializedName("id") var id: String? = null,
    @SerializedName("avatar_url") var avatarUrl: String? = null,
    @SerializedName("name") var userName: String? = null,
    @SerializedName("is_creator") var isCreator: Boolean? = false
) {
    val displayName: String? get() = userName
}
