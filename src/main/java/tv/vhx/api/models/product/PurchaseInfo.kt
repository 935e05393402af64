/*
 * Gson model of how the user holds a product. Every field is optional, so an empty PurchaseInfo()
 * is valid and carries no type or dates.
 */
package tv.vhx.api.models.product

import com.google.gson.annotations.SerializedName
import java.util.Date

/** How and until when the user owns a product. */
data class PurchaseInfo(
    @SerializedName("purchase_type") val purchaseType: PurchaseType? = null,
    @SerializedName("purchased_at") val purchasedAt: Date? = null,
    @SerializedName("expires_at") val expiresAt: Date? = null,
    @SerializedName("rental_period") val rentalPeriod: Int? = null
) {
    enum class PurchaseType {
        @SerializedName("subscription") SUBSCRIPTION,
        @SerializedName("purchase") PURCHASE,
        @SerializedName("rental") RENTAL,
        @SerializedName("preorder") PREORDER
    }

    /**
     * Checked against the device clock on each read. A null expiresAt reads as not expired.
     */
    val isExpired: Boolean get() = expiresAt?.before(Date()) == true
}
