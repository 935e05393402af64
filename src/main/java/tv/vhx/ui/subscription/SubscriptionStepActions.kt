/*
 * Gathers the factories that give the subscription flow its callbacks for views, the store, the
 * API and RxJava chains. Most factories return a named handler class typed only as a function
 * type, Runnable, TimerTask or RxJava interface, so callers see only the shape of the callback.
 * Most handlers hold the step they were built with, which lets the result they receive steer that
 * step's view and navigation. The file keeps no state of its own beyond the shared singleton
 * handlers.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import java.util.TimerTask
import org.reactivestreams.Publisher
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView

// The actions and observers the subscription steps hand to their views, the store and the API.

internal fun subscriptionsAvailableObserver(callback: (List<Subscription>?) -> Unit): (SubscriptionHandler.RequestResult<List<Subscription>>) -> Unit =
    SubscriptionsCallback(callback)

/**
 * Wraps callback so it can be handed to a store purchases request that reports a RequestResult.
 */
internal fun purchasesAvailableObserver(callback: (List<PurchaseData>?) -> Unit): (SubscriptionHandler.RequestResult<List<PurchaseData>>) -> Unit =
    PurchasesCallback(callback)

/**
 * Passes block the first subscription whose id equals subscriptionId, or null when the list is
 * null or has no match.
 */
internal fun findSubscriptionObserver(subscriptionId: String, block: (Subscription?) -> Unit): (List<Subscription>?) -> Unit =
    { subscriptions -> block(subscriptions?.firstOrNull { it.id == subscriptionId }) }

/**
 * RestoreSubscriptionScope sorts the purchases and restores the first one. With none, it hides
 * loading and shows the generic restore failure.
 */
internal fun restoreSubscriptionObserver(step: SubscriptionStep<*>): (List<PurchaseData>?) -> Unit = RestoreSubscriptionScope(step)

/**
 * A null email reaches the handler as an empty string.
 */
internal fun authenticateObserver(step: SubscriptionStep<*>, email: String?,
                                  callback: (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit) =
    AuthenticationHandler(step, email.orEmpty(), callback)

/**
 * PurchaseHandler asks the API for the user's subscription status before deciding what to do with
 * the store purchases. A signUpEvenWithSubscription preference or a saved pending purchase forces
 * buying.
 */
internal fun purchaseObserver(step: SubscriptionStep<*>, user: SubscriptionUser, stepView: AbstractStepView, subscriptionId: String?): (List<PurchaseData>?) -> Unit =
    PurchaseHandler(step, user, stepView, subscriptionId)

internal fun redirectToRestoreAction(step: SubscriptionStep<*>, message: String): (AlertDialog.Builder) -> Unit = RestoreRedirectDialog(step, message)

internal fun restorePendingSubscriptionAction(step: SubscriptionStep<*>, message: String, purchaseData: PurchaseData): (AlertDialog.Builder) -> Unit =
    RestorePendingDialog(step, message, purchaseData)

/**
 * Every caller shares one handler object rather than getting a new one per use.
 */
internal val sendBranchPurchaseStartedEventCallback: (Subscription?) -> Unit = SendBranchPurchaseStartedEventHandler

internal fun startOptionSelectedAction(start: SubscriptionStep.Start, view: StartStepView): (StartStepView.Option) -> Unit = StartOptionSelected(start, view)

/** The store's subscriptions are known: the start view offers sign up accordingly. */
internal fun startSubscriptionsAvailableAction(view: StartStepView): (List<Subscription>?) -> Unit = { view.updateSubscribeButton() }

/**
 * PlansPrepareViewListener hides loading and then fills the plans. For a null or empty list it
 * instead shows the store-unavailable message for Amazon or Google.
 */
internal fun plansSubscriptionsAvailableAction(plans: SubscriptionStep.Plans, view: PlansStepView): (List<Subscription>?) -> Unit =
    PlansPrepareViewListener(plans, view)

internal fun subscriptionOptionSelectedAction(plans: SubscriptionStep.Plans, subscriptionId: String?): () -> Unit =
    PlansSelectedOptionAction(plans, subscriptionId)

internal fun subscriptionTappedObserver(subscriptionId: String): (List<Subscription>?) -> Unit = SubscriptionTappedHandler(subscriptionId)

/**
 * onNoSubscriptionFound runs only when purchases is null or empty. Otherwise the first purchase
 * after sorting is restored while the plans view shows loading.
 */
internal fun noPendingSubscriptionObserver(plans: SubscriptionStep.Plans, onNoSubscriptionFound: () -> Unit): (List<PurchaseData>?) -> Unit =
    VerifyNoPendingSubscriptionCallback(plans, onNoSubscriptionFound)

internal fun signUpOptionSelectedAction(step: SubscriptionStep.SignUp, stepView: AbstractStepView, isTV: Boolean, context: Context): (SignUpStepView.Option) -> Unit =
    SignUpOptionSelected(step, stepView, isTV, context)

/** TV sign up: once the store's plans are known the email and password fields show. */
internal fun signUpSubscriptionsAvailableObserver(view: TvSignUpStepView, step: SubscriptionStep.SignUp): (List<Subscription>?) -> Unit = { subscriptions ->
    view.subscription = subscriptions?.firstOrNull { it.id == step.subscriptionId } ?: subscriptions?.firstOrNull()
    view.hideLoading()
    view.setupEmailPasswordFieldsView()
}

/**
 * Returned as a Runnable so the customer creation can be scheduled. Running it shows loading and
 * registers the step's user and purchase data through subscriptionManager.purchase.
 */
internal fun createCustomerTask(step: SubscriptionStep.FinishSubscription, subscriptionManager: SubscriptionManager): Runnable =
    CreateCustomerRunnable(step, subscriptionManager)

internal fun retryButtonClickAction(view: FinishSubscriptionStepView, step: SubscriptionStep.FinishSubscription): () -> Unit = StartSignUpAction(view, step)

/**
 * The listener receives the typed email. An address that SwitchAPIEndpointEmailChecker recognises
 * moves on to the endpoint-switch step; any other email shows loading and checks the account
 * status.
 */
internal fun signInDoneAction(signIn: SubscriptionStep.SignIn, view: SignInStepView, context: Context): (String) -> Unit =
    SignInPrepareViewListener(signIn, view, context)

/**
 * The two strings arrive as email then password, in the order TvSignInStepView passes them.
 */
internal fun signInEmailPasswordContinueAction(step: SubscriptionStep.SignInEmailPassword, view: TvSignInStepView): (String, String) -> Unit =
    EmailPasswordSubmit(step, view)

internal fun cancelConfirmationAction(action: () -> Unit): (AlertDialog.Builder) -> Unit = CancelConfirmationDialogSetup(action)

/**
 * A single shared consumer for the token that a successful activation emits.
 */
internal val verificationSuccessConsumer: Consumer<OAuthToken> = SaveActivationToken

/**
 * Has the handler shape of Flowable.retryWhen: it receives the stream of errors and returns the
 * publisher whose emissions trigger a new attempt.
 */
internal val verificationRetryFunction: Function<Flowable<Throwable>, Publisher<*>> = ActivationCodeRetry

/**
 * Maps each accepted token to a Single with the subscription status checked for this step.
 */
internal fun verificationFlatMapFunction(step: SubscriptionStep.TvSignIn): Function<OAuthToken, Single<SubscriptionManager.SubscriptionStatusResult>> =
    ActivationVerifier(step)

internal fun verificationErrorAction(step: SubscriptionStep.TvSignIn): (Throwable) -> Unit = ActivationErrorHandler(step)

/** No code was activated in time: the code screen gives way to the step before it. */
internal fun stepBackTask(step: SubscriptionStep.TvSignIn): TimerTask = object : TimerTask() {
    override fun run() {
        // TimerTask runs on a timer thread, so the step work is posted to the main looper before
        // it touches views.
        Handler(Looper.getMainLooper()).post {
            // Disposing first stops the step's pending work before navigating away.
            step.dispose()
            // With no previous step, the post returns after disposing and the code screen stays on
            // screen.
            step.goBack(step.previousStep ?: return@post)
        }
    }
}
