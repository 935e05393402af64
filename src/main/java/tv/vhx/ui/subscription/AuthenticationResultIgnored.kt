/*
 * Accepts an authentication result and does nothing, for callers that need a handler but no
 * reaction.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.subscription.SubscriptionManager

internal object AuthenticationResultIgnored : (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) {
    }
}
