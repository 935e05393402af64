/*
 * Reacts to a choice on the sign-up step. Creating an account first checks the email's
 * subscription status: an unknown email (NONE) leads to a free account on AVOD builds or a store
 * purchase otherwise, and a known email routes toward sign-in. Choosing sign-in on a TV device
 * jumps straight to the email and password step.
 */
package tv.vhx.ui.subscription

import android.content.Context
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

class SignUpOptionSelected(
    private val owner: SubscriptionStep.SignUp,
    private val stepView: AbstractStepView,
    private val isTvDevice: Boolean,
    private val context: Context) : (SignUpStepView.Option) -> Unit {

    override fun invoke(it: SignUpStepView.Option) {

        if (it is SignUpStepView.Option.CreateAccount) {

            // Loading is hidden in this file only on the already-known-email branch; the NONE path
            // leaves it showing.
            stepView.showLoading()

            owner.checkSubscriptionStatus(it.subscriptionUser.email) { result ->

                when (result) {

                    SubscriptionManager.SubscriptionStatusResult.NONE -> {

                        if (Branded.isAvod()) {
                            owner.subscriptionManager.createFreeAccount(it.subscriptionUser) { response ->
                                owner.onPurchaseFinished(response)
                            }

                        } else {
                            AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP_STARTED)

                            // The purchase starts only if the user passes isValid, and on Fire TV
                            // the owner is flagged as waiting for an Amazon response before
                            // purchasing.
                            it.subscriptionUser.isValid { user ->
                                owner.waitingAmazonResponse = Device.isFireTv()
                                owner.purchase(stepView, user, owner.subscriptionId)
                            }
                        }

                    }

                    else -> {

                        stepView.hideLoading()

                        if (!isTvDevice) {
                            VHXApplication.showToast(context.getString(R.string.subscription_sign_up_dialog_email_already_subscribed_title_text))
                        }

                        val email = it.subscriptionUser.email
                        // Without passwords the email alone authenticates; with passwords a TV
                        // sign-up view shows its email-recognized state, and other views go to the
                        // password sign-in step.
                        if (!Branded.hasPassword) {
                            owner.authenticate(email)
                        } else if (stepView is TvSignUpStepView) {
                            stepView.setupEmailRecognizedView()
                        } else {
                            owner.goNext(SubscriptionStep.SignInPassword(owner.subscriptionManager, email, owner))
                        }
                    }

                }

            }

        } else if (it is SignUpStepView.Option.SignIn && isTvDevice) {
            // A sign-in option on a non-TV device does nothing here.
            owner.goNext(SubscriptionStep.SignInEmailPassword(owner.subscriptionManager, owner))
        }
    }

}
