/*
 * Follows a subscription-status check by creating a free account for the given user when the check
 * completed with any status other than ACTIVE. The outcome of the account creation is discarded.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager

internal class FreeAccountAfterStatus(
    val outer: AuthenticationHandler,
    val user: SubscriptionUser,
) : (SubscriptionManager.Result<SubscriptionManager.SubscriptionStatusResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.SubscriptionStatusResult>) {
        // A network error creates no account, so a free account is made only when the status is
        // actually known to be inactive.
        if (result is SubscriptionManager.Result.Completed && result.value != SubscriptionManager.SubscriptionStatusResult.ACTIVE) {
            outer.step.subscriptionManager.createFreeAccount(user, PurchaseResultIgnored)
        }
    }
}
