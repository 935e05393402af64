package tv.vhx.ui.subscription

import android.content.Context
import android.content.DialogInterface
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInStepView
import tv.vhx.util.SwitchAPIEndpointEmailChecker

/** The store's purchases are known: the user's subscription status decides between buying, restoring and signing in. */
internal class PurchaseHandler(
    val step: SubscriptionStep<*>,
    val user: SubscriptionUser,
    val stepView: AbstractStepView,
    val subscriptionId: String?
) : (List<PurchaseData>?) -> Unit {
    override fun invoke(purchases: List<PurchaseData>?) {
        val hasPurchase = !purchases.isNullOrEmpty()
        val forcePurchase = VHXApplication.preferences.signUpEvenWithSubscription || VHXApplication.preferences.pendingSubscriptionPurchaseData != null
        step.checkSubscriptionStatus(user.email.orEmpty(), PurchaseStatusHandler(this, hasPurchase, forcePurchase, purchases))
    }
}

/** Restores the newest store purchase: the API finds its customer by the receipt. */
internal class RestoreSubscriptionScope(val step: SubscriptionStep<*>) : (List<PurchaseData>?) -> Unit {
    override fun invoke(purchases: List<PurchaseData>?) {
        val purchase = purchases?.sorted()?.firstOrNull()
        if (purchase == null) {
            step.view?.hideLoading()
            step.view?.showMessage(R.string.subscription_restore_failed_generic_message_error, step.tvFragmentManager)
            return
        }
        step.subscriptionManager.restore(purchase, RestoreSubscriptionResultHandler(this, purchase))
    }
}

/** Fills the plans with the store's subscriptions; without any, says the store is unavailable. */
internal class PlansPrepareViewListener(val plans: SubscriptionStep.Plans, private val view: PlansStepView) : (List<Subscription>?) -> Unit {
    override fun invoke(subscriptions: List<Subscription>?) {
        view.hideLoading()
        if (subscriptions.isNullOrEmpty()) {
            val message = if (VHXApplication.wasInstalledFromAmazon) R.string.general_errors_store_unavailable_title_error_amazon
            else R.string.general_errors_store_unavailable_title_error_google
            view.showMessage(message, plans.tvFragmentManager, PlansDialogDismissHandler(this))
        } else {
            view.plans = subscriptions
        }
    }
}

/** Before a signed-in user buys: a store purchase not yet registered is offered for restore instead. */
internal class VerifyNoPendingSubscriptionCallback(val plans: SubscriptionStep.Plans, private val onNoSubscriptionFound: () -> Unit) : (List<PurchaseData>?) -> Unit {
    override fun invoke(purchases: List<PurchaseData>?) {
        val purchase = purchases?.sorted()?.firstOrNull() ?: return onNoSubscriptionFound()
        plans.view?.showLoading()
        plans.subscriptionManager.restore(purchase, VerifyPendingSubscriptionResultHandler(purchase, this))
    }
}

/** Registers the store purchase with the API, creating the customer. */
internal class CreateCustomerRunnable(val finishSubscription: SubscriptionStep.FinishSubscription, private val subscriptionManager: SubscriptionManager) : Runnable {
    override fun run() {
        finishSubscription.view?.showLoading()
        subscriptionManager.purchase(finishSubscription.user, finishSubscription.data, CreateCustomerResultHandler(this))
    }
}

/** The sign-in email is entered: QA addresses switch the API endpoint, others are looked up. */
internal class SignInPrepareViewListener(val signIn: SubscriptionStep.SignIn, val stepView: SignInStepView, val context: Context) : (String) -> Unit {
    override fun invoke(email: String) {
        val endpoint = SwitchAPIEndpointEmailChecker.check(email)
        if (endpoint != null) return signIn.goNext(SubscriptionStep.SwitchAPIEndpoint(signIn.subscriptionManager, endpoint, signIn))
        stepView.showLoading()
        signIn.checkAccountStatus(email, SignInEmailCheckHandler(this, email))
    }
}

/** The activation code was accepted: the code screen waits while the subscription is checked. */
internal class ActivationVerifiedRunnable(private val verifier: ActivationVerifier) : Runnable {
    override fun run() {
        verifier.owner.view?.showLoading()
    }
}

/** The error is read: a new activation code is asked for. */
internal class ActivationErrorConfirm(private val handler: ActivationErrorHandler, private val messageRes: Int) : () -> Unit {
    override fun invoke() {
        handler.owner.onResume()
    }
}

internal class RedirectToRestoreClickListener(private val dialog: RestoreRedirectDialog) : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, which: Int) {
        dialog.step.restoreSubscription()
    }
}
