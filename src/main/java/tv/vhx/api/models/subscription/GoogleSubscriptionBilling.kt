/*
 * Store receipt passed as the billing of a SubscriptionPurchase, tagged with a fixed platform
 * value.
 */
package tv.vhx.api.models.subscription

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.JSONModel

/** The Google Play receipt of a subscription purchase. */
data class GoogleSubscriptionBilling(
    @SerializedName("package_name") val packageName: String?,
    @SerializedName("product_id") val productId: String?,
    @SerializedName("purchase_token") val purchaseToken: String?
) : JSONModel() {
    /**
     * Declared in the body, so it is left out of equals, hashCode and copy but is still a
     * serialized field.
     */
    @SerializedName("platform") val platform: String = "android"
}
