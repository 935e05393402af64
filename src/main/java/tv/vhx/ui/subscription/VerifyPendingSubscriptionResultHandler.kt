/*
 * Handles the server check of a pending purchase on the plans step. It hides loading first. It
 * prompts a restore when the purchase is not found, or a redirect to restore when it succeeded.
 * Other completed outcomes show a generic restore-failed message.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData

internal class VerifyPendingSubscriptionResultHandler(
    private val purchaseData: PurchaseData,
    private val listener: VerifyNoPendingSubscriptionCallback
) : (SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) -> Unit {
    override fun invoke(
        result: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>
    ) {
        listener.plans.view?.hideLoading()
        // Non-Completed results, such as network errors, end here with loading hidden and no
        // message.
        if (result is SubscriptionManager.Result.Completed) {
            result.value?.let {
                when (it) {
                    SubscriptionManager.PurchaseResult.NOT_FOUND -> {
                        listener.plans.promptRestorePendingSubscription(
                            purchaseData
                        )
                        // These returns skip the generic error below; a null value or any other
                        // result falls through to it.
                        return
                    }
                    SubscriptionManager.PurchaseResult.SUCCESS -> {
                        listener.plans.promptRedirectToRestore()
                        return
                    }
                    else -> {
                    }
                }
            }
            listener.plans.view?.let {
                it.showMessage(
                    R.string.subscription_restore_failed_generic_message_error,
                    listener.plans.tvFragmentManager
                )
            }
        }
    }
}
