/*
 * A search event carrying only the query text searched for.
 */
package tv.vhx.api.analytics.models

class SearchAnalyticsEvent(val searchQuery: String) : BasicAnalyticsEvent()
