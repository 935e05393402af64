/*
 * When a purchase completes, advances the plans step to FinishSubscription, passing the
 * subscription manager, the plans step, the user captured at purchase start and the purchase data.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.inapp.PurchaseData

internal class PurchaseCompletedHandler(
    private val option : PlansSelectedOptionAction,
    private val user: SubscriptionUser
) : (PurchaseData) -> Unit {
    override fun invoke(
        purchaseData: PurchaseData
    ) {
        option.plans.goNext(
            SubscriptionStep.FinishSubscription(
                option.plans.subscriptionManager,
                option.plans,
                user,
                purchaseData
            )
        )
    }
}
