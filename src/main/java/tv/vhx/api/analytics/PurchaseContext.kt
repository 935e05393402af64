package tv.vhx.api.analytics

/** How a one-off (TVOD) product is bought; subscriptions have none. */
enum class PurchaseContext { Buy, Rent }
