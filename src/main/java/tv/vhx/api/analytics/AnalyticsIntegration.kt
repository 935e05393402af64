package tv.vhx.api.analytics

import tv.vhx.api.analytics.models.AnalyticsEvent
import tv.vhx.inapp.Subscription

/**
 * An analytics destination: receives every event [AnalyticsClient] sends and tracks the payloads
 * of type T it makes from them. Purchase-flow events describe the last product tapped.
 */
abstract class AnalyticsIntegration<T> {

    var lastTappedInApp: Subscription? = null
    var lastTappedProductTitle: String? = null
    var purchaseContext: PurchaseContext? = null

    abstract fun trackEvent(event: AnalyticsEvent)

    protected abstract fun track(events: List<T>)
}
