package tv.vhx.api.analytics

/** The kind of item an event is about. */
enum class AnalyticsItemType { Video, Collection, Product }
