/*
 * Finds the loaded subscription whose id matches the tapped id and sends a checkout analytics
 * event for it; a null list or no match sends nothing.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.inapp.Subscription

internal class SubscriptionTappedHandler(
    private val subscriptionId: String
) : (List<Subscription>?) -> Unit {
    override fun invoke(subscriptions: List<Subscription>?) {
        subscriptions?.firstOrNull { it.id == subscriptionId }
            ?.let { subscription ->
                AnalyticsClient.sendFacebookCheckoutEvent(subscription)
            }
    }
}
