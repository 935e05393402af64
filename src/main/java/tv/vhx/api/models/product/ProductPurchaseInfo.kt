package tv.vhx.api.models.product

import tv.vhx.VHXApplication
import tv.vhx.api.models.product.purchased.PurchasedProduct

/**
 * How the user owns this product: its own purchase info, or the purchase stored on the device;
 * null when the user does not own it. Reads the database: call it off the main thread.
 */
fun OTTProduct.purchaseInfo(): PurchaseInfo? = (this as? PurchasedProduct)?.purchaseInfo
    ?: VHXApplication.database.purchases().list().blockingGet().firstOrNull { it.productId == id }
        ?.let { PurchaseInfo(it.purchaseType, it.purchasedAt, it.expiresAt) }
