package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.authentication.OAuthToken

/** A customer just created or restored, with the token that signs them in. */
data class CustomerWithOAuth(
    @SerializedName("id") val id: Long? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("token") val oAuthToken: OAuthToken? = null
)
