/*
 * Handles the outcome of an authentication request for a subscription step. It hides the step's
 * loading indicator, picks messages and navigation from the result, and then passes the same
 * result on to the supplied callback. After a success in an AVOD brand, it also starts a
 * subscription-status check through FreeAccountAfterStatus, which may create a free account. A
 * magic-link result leads to an activation or TV sign-in step, depending on the current step and
 * the device.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ToastHelper

internal class AuthenticationHandler(
    val step: SubscriptionStep<*>,
    val email: String,
    val callback: (result: SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit
) : (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit {
    override fun invoke(authResult: SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) {
        // Loading is hidden before any branch, so every outcome clears it, including a network
        // error.
        step.view?.hideLoading()
        when (authResult) {
            is SubscriptionManager.Result.Completed -> when (authResult.value) {
                SubscriptionManager.AuthenticationResult.SUCCESS -> {
                    if (Branded.isAvod()) {
                        val user = SubscriptionUser(email = email)
                        // The step still goes on to analytics and the finish step below, whatever
                        // status this check later reports.
                        step.subscriptionManager.isSubscriber(email, FreeAccountAfterStatus(this, user))
                    }

                    // Send analytics.
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)

                    // Proceed to the finish step.
                    step.goToFinishOrSuccess()
                }
                // An Activation step only changes its email-sent state instead of moving to
                // another step.
                SubscriptionManager.AuthenticationResult.MAGIC_LINK -> when (step) {
                    is SubscriptionStep.Activation -> step.changeSendEmailState()
                    is SubscriptionStep.SignUp -> when (Device.type) {
                        Device.Type.TV -> step.goNext(SubscriptionStep.TvSignIn(step.subscriptionManager, step))
                        else -> step.goNext(SubscriptionStep.Activation(step.subscriptionManager, step))
                    }
                    else -> step.goNext(SubscriptionStep.Activation(step.subscriptionManager, step))
                }
                SubscriptionManager.AuthenticationResult.UNAUTHORIZED -> {
                    when (Device.type) {
                        // On TV, this branch shows no message for an unauthorized result.
                        Device.Type.TV -> { }
                        else -> ToastHelper.showToast(step.context, R.string.subscription_sign_in_incorrect_password_error)
                    }
                }
                else -> step.view?.showMessage(R.string.general_no_connection_error, step.tvFragmentManager)
            }
            is SubscriptionManager.Result.NetworkError -> step.view?.showNetworkError()
        }

        // Runs after the UI handling for every result, so the caller sees the same result the
        // screen reacted to.
        callback.invoke(authResult)
    }
}
