/*
 * Starts sign-up on the finish step. It logs the sign-up start only for users who are not logged
 * in, schedules customer creation with no delay, and shows loading.
 */
package tv.vhx.ui.subscription

import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView

internal class StartSignUpAction(
    private val view: FinishSubscriptionStepView,
    private val subscription: SubscriptionStep.FinishSubscription,
) : () -> Unit {
    override fun invoke() {
        if (!VHXApplication.preferences.isLoggedIn) {
            AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP_STARTED)
        }
        // A delay of 0 runs the first attempt at once; retries use this call with 5000.
        subscription.createCustomerDelayed(0);
        view.showLoading()
    }
}
