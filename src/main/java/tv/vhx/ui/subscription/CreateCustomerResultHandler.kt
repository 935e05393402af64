/*
 * Handles the result of creating a customer after a purchase. A usable result ends loading and
 * passes the result to the finish step. A failure either schedules another attempt or shows the
 * error state. It works on the finish step's view, purchaseStartTime and retry helpers through the
 * runnable.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView

internal class CreateCustomerResultHandler(
    private val runnable: CreateCustomerRunnable,
) : (SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) -> Unit {
    override fun invoke(
        purchaseResult: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>,
    ) {
        // Only a Completed result carrying UNKNOWN_ERROR counts as an unknown error; every other
        // Completed value takes the success path.
        val unknownError = purchaseResult is SubscriptionManager.Result.Completed &&
                purchaseResult.value == SubscriptionManager.PurchaseResult.UNKNOWN_ERROR

        // A forced failure flag, an unknown error or a network error leads to a retry or the error state.
        if (VHXApplication.preferences.failSubscription.isNullOrEmpty() && !unknownError && purchaseResult !is SubscriptionManager.Result.NetworkError) {
            runnable.finishSubscription.view?.hideLoading()
            // Resetting the start time to 0 marks this purchase attempt as finished.
            runnable.finishSubscription.purchaseStartTime = 0L
            runnable.finishSubscription.onPurchaseFinished(purchaseResult)
        } else {
            if (runnable.finishSubscription.canRetry()) {
                // Schedules another attempt after a delay of 5000 and leaves loading visible;
                // canRetry decides how many attempts are allowed.
                runnable.finishSubscription.createCustomerDelayed(5000)
            } else {
                runnable.finishSubscription.view?.hideLoading()
                runnable.finishSubscription.purchaseStartTime = 0L
                // With no retries left, it shows the error state, logs the retry-registration view
                // and refreshes the navigation buttons.
                runnable.finishSubscription.view?.setState(FinishSubscriptionStepView.State.ERROR)
                AnalyticsClient.onView(AnalyticsClient.View.RETRY_REGISTRATION)
                runnable.finishSubscription.updateNavigationButtons()
            }
        }
    }
}
