/*
 * Chooses the next subscription step once the user's subscription status is known, using whether a
 * store purchase exists and whether purchasing is forced. The checks run in order. An ACTIVE
 * status goes to sign-in, and a forced purchase finishes with a stored purchase. Any other
 * existing purchase prompts a restore, and AVOD brands create a free account. Otherwise a new
 * purchase starts, using the Amazon parent subscription on Fire TV and the outer handler's
 * subscriptionId elsewhere, and each completed purchase leads to FinishSubscription.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.ui.subscription.utils.SubscriptionStepPaymentManager
import tv.vhx.util.Branded
import tv.vhx.util.Device

internal class PurchaseStatusHandler(
    val outer: PurchaseHandler,
    val hasPurchase: Boolean,
    val forcePurchase: Boolean,
    val purchases: List<PurchaseData>?
) : (SubscriptionManager.SubscriptionStatusResult) -> Unit {
    override fun invoke(subscriptionStatus: SubscriptionManager.SubscriptionStatusResult) {
        val subscriptionId = outer.subscriptionId
        when {
            // Checked first, so an active subscription wins over any local purchase.
            subscriptionStatus == SubscriptionManager.SubscriptionStatusResult.ACTIVE -> {
                outer.step.goNext(SubscriptionStep.SignIn(outer.step.subscriptionManager, true, outer.step))
                outer.stepView.hideLoading()
            }
            hasPurchase && forcePurchase -> {
                // Prefers the purchase whose product matches subscriptionId. For example, with
                // purchases [A, B] and subscriptionId B, B is used; with no match, A is used. If
                // the list is null or empty, no step follows.
                val purchase = purchases?.firstOrNull { it.productId == subscriptionId }
                    ?: purchases?.firstOrNull()

                // Finish the subscription.
                if (purchase != null) outer.step.goNext(SubscriptionStep.FinishSubscription(outer.step.subscriptionManager, outer.step, outer.user, purchase))
            }
            // An existing purchase without forcePurchase asks the user to restore rather than buy
            // again.
            hasPurchase -> {
                outer.step.promptRedirectToRestore()
                outer.stepView.hideLoading()
            }
            Branded.isAvod() -> {
                // The free-account result goes straight to onPurchaseFinished.
                outer.step.subscriptionManager.createFreeAccount(outer.user) { outer.step.onPurchaseFinished(it) }
            }
            else -> {
                // Fire TV always buys the brand's Amazon parent subscription and ignores
                // subscriptionId. On other devices, a null subscriptionId starts no purchase.
                if (Device.isFireTv()) {
                    val productId = Branded.amazonParentSubscriptionId

                    // Send analytics.
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.PURCHASE_STARTED, productId = productId)
                    outer.step.sendBranchPurchaseStartedEvent(productId)

                    // Hide action buttons/loading.
                    outer.stepView.hideLoading()
                    outer.stepView.hideActionButtons()

                    // Hide button container on TV Subscription Fragment.
                    val activity = outer.step.context as? TvHomeActivity
                    val tvSubscriptionFragmentName = TvSubscriptionFragment::class.java.name
                    // The fragment is found by using its class name as the tag. If the context is
                    // not a TvHomeActivity or no fragment has that tag, hiding the container is
                    // skipped.
                    val tvSubscriptionFragment = activity?.supportFragmentManager?.findFragmentByTag(tvSubscriptionFragmentName) as? TvSubscriptionFragment

                    tvSubscriptionFragment?.hideActionsContainer()

                    // The completion lambda receives the purchase data and moves on to finishing
                    // the subscription.
                    SubscriptionStepPaymentManager(outer.step).buy(productId) { purchaseData ->
                        // Finish the subscription.
                        outer.step.goNext(SubscriptionStep.FinishSubscription(outer.step.subscriptionManager, outer.step, outer.user, purchaseData))
                    }
                } else if (subscriptionId != null) {
                    // Send analytics.
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.PURCHASE_STARTED, productId = subscriptionId)
                    outer.step.sendBranchPurchaseStartedEvent(subscriptionId)

                    SubscriptionStepPaymentManager(outer.step).buy(subscriptionId) { purchaseData ->
                        // Finish the subscription.
                        outer.step.goNext(SubscriptionStep.FinishSubscription(outer.step.subscriptionManager, outer.step, outer.user, purchaseData))
                    }
                }
            }
        }
    }
}
