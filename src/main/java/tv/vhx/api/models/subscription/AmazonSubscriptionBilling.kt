/*
 * Store receipt passed as the billing of a SubscriptionPurchase, tagged with a fixed platform
 * value.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** The Amazon Appstore receipt of a subscription purchase. */
data class AmazonSubscriptionBilling(
    @SerializedName("receipt_id") val receiptId: String?,
    @SerializedName("amazon_user_id") val amazonUserId: String?,
    @SerializedName("marketplace") val marketplace: String?
) : JSONModel() {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy but is still a
     * serialized field.
     */
    @SerializedName("platform") val platform: String = "amazon"
}
