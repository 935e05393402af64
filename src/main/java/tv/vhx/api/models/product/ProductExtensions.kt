package tv.vhx.api.models.product

import android.content.Context
import java.text.DateFormat
import java.util.Date
import tv.vhx.R

/** A product sold before its release date. */
fun OTTProduct.isPreorder(): Boolean = releaseDate?.after(Date()) == true

fun OTTProduct.getFormattedReleaseDate(): String? = releaseDate?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) }

/** The terms of a rental (until when, or for how long, it can be watched); "" for anything else. */
fun OTTProduct.getRentalDisclaimerText(context: Context, purchaseInfo: PurchaseInfo): String {
    if (purchaseInfo.purchaseType != PurchaseInfo.PurchaseType.RENTAL) return ""
    val expiresAt = purchaseInfo.expiresAt
    val days = purchaseInfo.rentalPeriod ?: rentalPeriod
    return when {
        expiresAt != null -> context.getString(
            R.string.models_rental_expires_text,
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(expiresAt)
        )
        days != null && days > 0 -> context.resources.getQuantityString(R.plurals.models_rental_period, days, days)
        else -> ""
    }
}
