package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName

/** The person signing in or up: name, email, password and the marketing opt-in. */
data class SubscriptionUser(
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("marketing_opt_in") val marketingOptIn: Boolean = false
)
