/*
 * Turns a start-screen choice into the next subscription step. Sign-up, browse and sign-in each
 * build a step that is handed to goNext, while restore works through a callback and yields null so
 * no navigation happens here. Pending sign-up user and purchase data saved in preferences decide
 * where sign-up resumes.
 */
package tv.vhx.ui.subscription

import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

class StartOptionSelected(private val owner: SubscriptionStep.Start, private val stepView: StartStepView) : (StartStepView.Option) -> Unit {

    override fun invoke(it: StartStepView.Option) {

        val user = VHXApplication.preferences.pendingSubscriptionUser
        val purchaseData = VHXApplication.preferences.pendingSubscriptionPurchaseData

        val step = when (it) {

            StartStepView.Option.SIGN_UP -> {

                when {
                    // A saved user plus purchase data resumes at finishing the subscription; saved
                    // purchase data without a user falls through to the sign-up step.
                    user != null && purchaseData != null -> SubscriptionStep.FinishSubscription(owner.subscriptionManager, owner, user, purchaseData)
                    // Plans are shown only when there is no pending purchase, on a non-AVOD build
                    // not installed from Amazon.
                    purchaseData == null && !Branded.isAvod() && !VHXApplication.wasInstalledFromAmazon -> {
                        AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP)
                        SubscriptionStep.Plans(owner.subscriptionManager, owner)
                    }

                    else -> {
                        AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_UP)
                        SubscriptionStep.SignUp(owner.subscriptionManager, previousStep = owner)
                    }

                }

            }

            StartStepView.Option.BROWSE -> {
                AnalyticsClient.sendEvent(AnalyticsClient.Event.WELCOME_BROWSE)
                SubscriptionStep.Browse(owner.subscriptionManager, owner)
            }

            StartStepView.Option.SIGN_IN -> {
                // TV devices get the TV sign-in step; all other device types use the regular
                // sign-in.
                when (Device.type) {
                    Device.Type.TV -> SubscriptionStep.TvSignIn(owner.subscriptionManager, owner)
                    else -> SubscriptionStep.SignIn(owner.subscriptionManager, previousStep = owner)
                }
            }

            StartStepView.Option.RESTORE -> {

                stepView.showLoading()

                // Restores only when at least one subscription is available; a null or empty list
                // shows a store-unavailable message chosen by install source and hides loading.
                owner.onSubscriptionsAvailable { available ->
                    if (available != null && available.isNotEmpty()) {
                        owner.restoreSubscription()
                    } else {
                        stepView.showMessage(if (VHXApplication.wasInstalledFromAmazon) R.string.general_errors_store_unavailable_title_error_amazon else R.string.general_errors_store_unavailable_title_error_google, owner.tvFragmentManager)
                        stepView.hideLoading()
                    }
                }

                // Restore builds no step, so null skips the goNext call below.
                null
            }
        }

        if (step != null) {
            owner.goNext(step)
        }
    }

}
