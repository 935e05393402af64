package tv.vhx.inapp

import com.google.gson.annotations.SerializedName

/**
 * A subscription the store offers: read from Play's SKU details JSON, or built from Amazon's
 * product data. [trialPeriod] is the free trial in days.
 */
class Subscription(
    @SerializedName("productId") val id: String = "",
    @SerializedName("price") val price: String? = null,
    @SerializedName("title") val title: String? = null,
    @SerializedName("description") val description: String? = null,
    @SerializedName("price_currency_code") val currencyCode: String? = null,
    @SerializedName("trial_period") val trialPeriod: Int = 0,
    @SerializedName("price_amount_micros") val priceAmountMicros: Long? = null,
) {
    /** The price as a number: from the micros Play gives, else read from the price text. */
    val priceValue: Double?
        get() = priceAmountMicros?.let { it / 1_000_000.0 } ?: price?.replace(Regex("[^0-9.]"), "")?.toDoubleOrNull()

    val priceValueOrZero: Double get() = priceValue ?: 0.0
}
