/*
 * Converts an Amazon receipt and user into PurchaseData, using the receipt id as token and
 * isCanceled as autoRenewing.
 */
@file:JvmName("PurchaseDataKt")

package tv.vhx.inapp

import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.UserData

import tv.vhx.util.Branded

fun Receipt.toPurchaseData(userData: UserData) =
        PurchaseData(
                Branded.appPackage,
                sku,
                purchaseDate.time,
                purchaseToken = receiptId,
                autoRenewing = isCanceled,
                amazonUserId = userData.userId,
                amazonMarketPlace = userData.marketplace
        )
