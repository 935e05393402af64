/*
 * Holds one subscription purchase, either parsed by Gson from Play purchase JSON or built from an
 * Amazon receipt, with the Amazon-only fields left nullable.
 */
package tv.vhx.inapp

import com.google.gson.annotations.SerializedName

import tv.vhx.api.models.JSONModel

/**
 * Model for a subscription purchase from Google Play or Amazon
 */
data class PurchaseData(
        @SerializedName("packageName") var packageName: String = "",
        @SerializedName("productId") var productId: String = "",
        @SerializedName("purchaseTime") var purchaseTime: Long = 0,
        @SerializedName("paymentState") var paymentState: Int = 0,
        @SerializedName("developerPayload") var developerPayload: String = "",
        @SerializedName("purchaseToken") var purchaseToken: String = "",
        @SerializedName("autoRenewing") var autoRenewing: Boolean = false,

        //Amazon fields
        var amazonUserId: String?,
        var amazonMarketPlace: String?
): JSONModel(), Comparable<PurchaseData> {

    override fun toString(): String {
        return "Id : $productId Purchase time: $purchaseTime Auto-renew: $autoRenewing"
    }

    override fun compareTo(other: PurchaseData): Int {
        // Auto-renewing purchases always return -1 and sort first. A non-renewing one returns 1
        // against any purchase made at the same time or later: for example, non-renewing at 100
        // against one at 200 gives 1, so it sorts after.
        return if (!autoRenewing && purchaseTime <= other.purchaseTime) 1 else -1
    }
}
