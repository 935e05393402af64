package tv.vhx.api.models.product.purchased

import com.google.gson.annotations.SerializedName
import tv.vhx.api.models.product.OTTProduct
import tv.vhx.api.models.product.PurchaseInfo

/** A product the user has bought, rented or pre-ordered. */
class PurchasedProduct(
    @SerializedName("purchase_info") var purchaseInfo: PurchaseInfo = PurchaseInfo()
) : OTTProduct() {
    val isPurchaseExpired: Boolean get() = purchaseInfo.isExpired
}
