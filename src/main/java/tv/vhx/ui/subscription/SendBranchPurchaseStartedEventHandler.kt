/*
 * Function object that forwards a found subscription to the analytics purchase-started event; a
 * null subscription sends nothing.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.inapp.Subscription

internal object SendBranchPurchaseStartedEventHandler : (Subscription?) -> Unit {
    override fun invoke(subscription: Subscription?) {
        subscription?.let { validSubscription ->
            AnalyticsClient.sendBranchPurchaseStartedEvent(validSubscription)
        }
    }
}
