/*
 * Turns a store request result for subscriptions into a nullable list: a completed request
 * forwards its list and a failed one forwards null, so receivers treat null as failure.
 */
package tv.vhx.ui.subscription

import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler

internal class SubscriptionsCallback(
    val callback: (result: List<Subscription>?) -> Unit
) : (SubscriptionHandler.RequestResult<List<Subscription>>) -> Unit {
    override fun invoke(result: SubscriptionHandler.RequestResult<List<Subscription>>) {
        when (result) {
            is SubscriptionHandler.RequestResult.Completed -> callback.invoke(result.value)
            is SubscriptionHandler.RequestResult.Failed -> callback.invoke(null)
        }
    }
}
