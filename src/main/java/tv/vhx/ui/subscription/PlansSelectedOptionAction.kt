/*
 * Starts buying the chosen plan. It logs the purchase start, builds a user from the stored name
 * and email, and hands the purchase to a payment manager whose completion moves on to the finish
 * step.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.ui.subscription.utils.SubscriptionStepPaymentManager

internal class PlansSelectedOptionAction(
    val plans: SubscriptionStep.Plans,
    private val subscriptionId: String?,
) : () -> Unit {
    override fun invoke() {
        // A null id sends no events and starts no purchase.
        if(subscriptionId != null) {
            AnalyticsClient.sendEvent(
                AnalyticsClient.Event.PURCHASE_STARTED,
                subscriptionId = subscriptionId
            )
            plans.sendBranchPurchaseStartedEvent(subscriptionId)

            val name = VHXApplication.preferences.userName
            val email = VHXApplication.preferences.userEmail
            // Name and email are read now, so the finish step gets the values stored when the
            // purchase started.
            val user = SubscriptionUser(name, email)

            SubscriptionStepPaymentManager(plans)
                .buy(subscriptionId, PurchaseCompletedHandler(
                    this, user)
                )
        }
    }
}
