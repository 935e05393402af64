package tv.vhx.api.analytics.models

/** How a purchase is paid: once, or by a monthly or yearly subscription. */
@Suppress("EnumEntryName")
enum class PaymentTerm { purchase, monthly, yearly }
