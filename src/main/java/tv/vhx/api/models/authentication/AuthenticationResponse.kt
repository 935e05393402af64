package tv.vhx.api.models.authentication

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.Customer

/**
 * The answer to a sign-in: the user, and either a token (signed in) or the status URL to poll
 * while the user follows the magic link sent by email.
 */
data class AuthenticationResponse(
    @SerializedName("user") val user: Customer = Customer(),
    @SerializedName("token") val token: OAuthToken? = null,
    @SerializedName("status_url") val statusUrl: String? = null
) {
    sealed class Result {
        class Authenticated(val oAuthToken: OAuthToken) : Result()
        class MagicLink(val statusUrl: String) : Result()
        object Failed : Result()
    }

    val result: Result
        get() = when {
            token != null -> Result.Authenticated(token)
            !statusUrl.isNullOrEmpty() -> Result.MagicLink(statusUrl)
            else -> Result.Failed
        }
}
