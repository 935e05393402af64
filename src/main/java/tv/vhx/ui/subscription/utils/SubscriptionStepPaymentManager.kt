/*
 * Runs a subscription purchase for a SubscriptionStep and receives the result as its
 * PaymentListener. buy stores the subscription id and completion callback, then passes the
 * purchase to the step's subscriptionManager with itself as listener. The success, cancel and
 * failure callbacks read that stored state. Success sends analytics and runs the callback, and
 * failure offers a retry dialog that calls buy again.
 */
package tv.vhx.ui.subscription.utils

import android.content.DialogInterface
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Device

class SubscriptionStepPaymentManager(subscriptionStep: SubscriptionStep<out AbstractStepView>):
    PaymentListener {

    private val subscriptionStep: SubscriptionStep<AbstractStepView>
    /**
     * Set by each buy call, so the listener callbacks always refer to the most recent request.
     */
    private var subscriptionId: String? = null
    private var onCompleteCallback: ((purchaseData: PurchaseData) -> Unit)? = null

    init {
        this.subscriptionStep = subscriptionStep as SubscriptionStep<AbstractStepView>
    }

    fun buy(subscriptionId: String, onCompleteCallback: ((purchaseData: PurchaseData) -> Unit)?) {
        this.subscriptionId = subscriptionId
        this.onCompleteCallback = onCompleteCallback

        // The loading indicator is skipped on Fire TV, but paymentCanceled and paymentFailed still
        // call hideLoading there.
        if (!Device.isFireTv()) {
            subscriptionStep.view?.showLoading()
        }

        subscriptionStep.subscriptionManager.buy(subscriptionId, this)
    }

    override fun paymentSuccessful(purchaseData: PurchaseData) {

        // Send analytics `conversion` event
        AnalyticsClient.sendEvent(AnalyticsClient.Event.CONVERSION)

        // Branch and Facebook events are skipped for Amazon installs. The conversion event and the
        // completion callback run either way.
        if (!VHXApplication.wasInstalledFromAmazon) {
            subscriptionId?.let { id ->
                subscriptionStep.findSubscription(id) {
                    it?.let {
                        AnalyticsClient.sendBranchPurchaseFinishedEvent(it)
                    }
                }
            }
        }

        // Runs right away, without waiting for the asynchronous subscription lookups around it.
        onCompleteCallback?.invoke(purchaseData)

        // Send Facebook purchase event
        if (!VHXApplication.wasInstalledFromAmazon) {
            subscriptionStep.onSubscriptionsAvailable {
                // Compares against the field as it is when the callback fires, so a later buy call
                // could change the match.
                val subscription = it?.find { it.id == subscriptionId }
                subscription?.let {
                    AnalyticsClient.sendFacebookPurchaseEvent(it)
                }
            }
        }
    }

    override fun paymentCanceled() {
        subscriptionStep.view?.hideLoading()
    }

    override fun paymentFailed() {
        subscriptionStep.view?.hideLoading()

        subscriptionStep.context?.showDialogIfNotFinishing { builder ->
            builder.setMessage(R.string.subscription_confirmation_purchase_message_error)
                .setPositiveButton(R.string.general_retry_button,
                    DialogInterface.OnClickListener { _, _ ->
                        // Retry the purchase with the last requested subscription
                        subscriptionId?.let { buy(it, onCompleteCallback) }
                    }
                )
                .setCancelable(true)
                .setNegativeButton(R.string.general_cancel_button, null)
        }
    }

}
