/*
 * Maps the outcome of a subscription restore attempt onto the next screen of the step flow held by
 * parent.step. A completed SUCCESS moves to the success step. NOT_FOUND leads either to finishing
 * the purchase or to sign-up, depending on login state. Two error codes and network failures show
 * messages, and loading is hidden last in every case.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData

internal class RestoreSubscriptionResultHandler(val parent: RestoreSubscriptionScope, val purchaseData: PurchaseData) : (SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) -> Unit {
    override fun invoke(result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
        when (result) {
            is SubscriptionManager.Result.Completed -> {
                when (result.value) {
                    SubscriptionManager.PurchaseResult.SUCCESS -> {
                        AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)
                        parent.step.goNext(SubscriptionStep.Success(parent.step.subscriptionManager, parent.step))
                    }

                    SubscriptionManager.PurchaseResult.NOT_FOUND -> {
                        // Logged-in users keep the found purchase and finish it under their stored
                        // subscription email.
                        if (VHXApplication.preferences.isLoggedIn) {
                            val user = SubscriptionUser(email = VHXApplication.preferences.subscriptionEmail)
                            parent.step.goNext(SubscriptionStep.FinishSubscription(parent.step.subscriptionManager, parent.step, user, purchaseData))
                        } else {
                            // Stored so that goToFinishOrSuccess in SubscriptionStep can pick this
                            // purchase up again after the user has signed up.
                            VHXApplication.preferences.pendingSubscriptionPurchaseData = purchaseData
                            parent.step.goNext(SubscriptionStep.SignUp(
                                parent.step.subscriptionManager, purchaseData.productId, parent.step))
                        }
                    }

                    SubscriptionManager.PurchaseResult.UNKNOWN_ERROR,
                    SubscriptionManager.PurchaseResult.PAYMENT_REQUIRED -> {
                        parent.step.view?.showMessage(R.string.subscription_restore_failed_generic_message_error, parent.step.tvFragmentManager)
                    }

                    else -> {}
                }
            }

            is SubscriptionManager.Result.NetworkError -> {
                parent.step.view?.showNetworkError()
            }

            else -> {}
        }

        // Runs after every branch, including the ignored ones, so the loading state never outlasts
        // the restore result.
        parent.step.view?.hideLoading()
    }
}
