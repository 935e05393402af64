package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** Request body of a sign-in with email (and password) for the app's OAuth client. */
data class SubscriptionAuthentication(
    @SerializedName("email") val email: String?,
    @SerializedName("password") val password: String?,
    @SerializedName("client_id") val clientId: String?,
    @SerializedName("client_secret") val clientSecret: String?
) : JSONModel()
