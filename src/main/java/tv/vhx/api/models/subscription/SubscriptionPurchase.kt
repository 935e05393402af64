/*
 * Request body whose factories differ only in which fields they fill. Every unfilled field stays
 * null.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** Request body that creates a customer (free or with a store receipt) or restores a purchase. */
data class SubscriptionPurchase(
    @SerializedName("name") val name: String? = null,
    @SerializedName("email") val email: String? = null,
    @SerializedName("password") val password: String? = null,
    @SerializedName("marketing_opt_in") val marketingOptIn: Boolean? = null,
    @SerializedName("billing") val billing: JSONModel? = null
) : JSONModel() {
    companion object {
        /**
         * Copies all four user fields and attaches a store receipt, such as an
         * AmazonSubscriptionBilling or GoogleSubscriptionBilling.
         */
        fun forPurchasing(user: SubscriptionUser, billing: JSONModel) =
            SubscriptionPurchase(user.name, user.email, user.password, user.marketingOptIn, billing)

        /**
         * The same user fields, with billing left null.
         */
        fun forFreeAccount(user: SubscriptionUser) =
            SubscriptionPurchase(user.name, user.email, user.password, user.marketingOptIn)

        /**
         * Only billing is set, so name, email, password and the opt-in all stay null.
         */
        fun forRestoring(billing: JSONModel) = SubscriptionPurchase(billing = billing)
    }
}
