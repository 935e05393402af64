package tv.vhx.api.analytics.models

/** A step of buying a product: its price, currency, SKU, title and payment term. */
class PurchaseFlowAnalyticsEvent(
    val type: Type,
    val price: Double,
    val currencyCode: String,
    val sku: String,
    val contentName: String?,
    val paymentTerm: PaymentTerm,
) : BasicAnalyticsEvent() {

    enum class Type { ADD_TO_CART, BEGIN_CHECKOUT, PURCHASE, SUBSCRIBE }
}
