/*
 * Acts on the subscription status looked up for an entered sign-in email. An unregistered email
 * shows a toast and ends loading. A registered one logs the start of sign-in. It then either
 * authenticates right away or, for brands with passwords, opens the password step.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.util.Branded
import tv.vhx.util.ToastHelper

internal class SignInEmailCheckHandler(
    private val listener: SignInPrepareViewListener,
    private val email: String
) : (SubscriptionManager.SubscriptionStatusResult) -> Unit {
    override fun invoke(
        result: SubscriptionManager.SubscriptionStatusResult
    ) {
        // NONE means the email has no subscription, so the user stays on the email step.
        if (result == SubscriptionManager.SubscriptionStatusResult.NONE) {
            ToastHelper.showToast(
                listener.context,
                R.string.subscription_email_not_registered_error
            )
            listener.stepView.hideLoading()
        } else if (!Branded.hasPassword) {
            AnalyticsClient.sendEvent(
                AnalyticsClient.Event.SIGN_IN_STARTED
            )
            // Brands without passwords sign in with the email alone, so authentication starts at
            // once and loading is not hidden on this path.
            listener.signIn.authenticate(
                email
            )
        } else {
            // Brands with passwords continue to the password step.
            AnalyticsClient.sendEvent(
                AnalyticsClient.Event.SIGN_IN_STARTED
            )
            listener.signIn.goNext(
                SubscriptionStep.SignInPassword(
                    listener.signIn.subscriptionManager,
                    email,
                    listener.signIn
                )
            )
            listener.stepView.hideLoading()
        }
    }
}
