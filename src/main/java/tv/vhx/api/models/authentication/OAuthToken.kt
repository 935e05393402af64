package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName

/** An OAuth access token of the signed-in user. */
data class OAuthToken(
    @SerializedName("access_token") val accessToken: String = "",
    @SerializedName("refresh_token") val refreshToken: String? = null,
    @SerializedName("token_type") val tokenType: String = "bearer",
    @SerializedName("expires_in") val expiresIn: Long = 0,
    @SerializedName("created_at") val createdAt: Long = 0,
    @SerializedName("user_id") val userId: String? = null
) {
    /** The value of the Authorization header. */
    val authorization: String get() = "Bearer $accessToken"

    /** Expired tokens must be refreshed; a token without an expiry never expires. */
    val isExpired: Boolean
        get() = expiresIn > 0 && System.currentTimeMillis() / 1000 >= createdAt + expiresIn
}
