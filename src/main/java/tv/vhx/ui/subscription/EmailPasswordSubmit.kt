/*
 * Submits an email and password sign-in. The account's subscription status is checked first: a
 * NONE result shows an error dialog, and any other result records the sign-in start and
 * authenticates.
 */
package tv.vhx.ui.subscription

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepView

class EmailPasswordSubmit internal constructor(private val owner: SubscriptionStep.SignInEmailPassword, private val stepView: TvSignInStepView) : (String, String) -> Unit {

    override fun invoke(email: String, password: String) {
        owner.checkAccountStatus(email) { result ->
            when (result) {

                SubscriptionManager.SubscriptionStatusResult.NONE -> {
                    stepView.showErrorDialog(false, SignInEmailPasswordDialogSetup(owner))
                }

                else -> {
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_IN_STARTED)

                    // Authentication runs only after the status check returns something other than
                    // NONE.
                    owner.authenticate(email, password) { submitResult ->

                        if (submitResult is SubscriptionManager.Result.Completed && submitResult.value == SubscriptionManager.AuthenticationResult.UNAUTHORIZED) {
                            // Only a completed result of UNAUTHORIZED shows the incorrect-password
                            // dialog; other results leave the view unchanged here.
                            stepView.showErrorDialog(true, IncorrectPasswordDialogSetup)
                        }

                    }
                }
            }
        }
    }
}
