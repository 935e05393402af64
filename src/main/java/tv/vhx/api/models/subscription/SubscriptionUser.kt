package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.extension.isEmail
import tv.vhx.util.Branded

/** The person signing in or up: name, email, password and the marketing opt-in. */
data class SubscriptionUser(
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("marketing_opt_in") val marketingOptIn: Boolean = false
) {
    /** Runs [onValid] with this user when the email (and, where the brand uses one, the password) is acceptable. */
    fun isValid(onValid: (SubscriptionUser) -> Unit) {
        if (email.isEmail() && (!Branded.hasPassword || Password.isValidPassword(password))) onValid(this)
    }
}
