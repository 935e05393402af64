/*
 * Accepts a purchase result and does nothing, for requests such as free-account creation whose
 * outcome is not acted on.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.subscription.SubscriptionManager

internal object PurchaseResultIgnored : (SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
    }
}
