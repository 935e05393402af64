/*
 * Models the subscription and sign-in flow as a sealed chain of steps, each of which lazily builds
 * its own screen through prepareView the first time view is read while a context exists. Steps
 * link backward through previousStep, so the chain doubles as a back stack: onBackPressed walks
 * it, and SerializedStep turns it into nested JSON and rebuilds it. A step leaves only through
 * onNavigationCallback, which goNext hands to each new step and the setter copies down the chain,
 * so every step reports to the same host. Shared actions such as authenticate, purchase and
 * restore wrap SubscriptionManager and SubscriptionHandler and feed their results back into the
 * view.
 */
package tv.vhx.ui.subscription

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.FragmentManager
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.Timer
import java.util.concurrent.TimeUnit
import kotlin.reflect.KClass
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.extension.showDialogIfNotFinishing
import tv.vhx.home.HomeActivity
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.Subscription
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.permission.PermissionManager
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.subscription.TvSubscriptionFragment
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.ui.subscription.stepviews.PlansStepView
import tv.vhx.ui.subscription.stepviews.StartStepView
import tv.vhx.ui.subscription.stepviews.SuccessStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInMagicLinkStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInPasswordStepView
import tv.vhx.ui.subscription.stepviews.signin.SignInStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInOptionsStepView
import tv.vhx.ui.subscription.stepviews.signin.TvSignInStepView
import tv.vhx.ui.subscription.stepviews.signup.FinishSubscriptionStepView
import tv.vhx.ui.subscription.stepviews.signup.SignUpStepView
import tv.vhx.ui.subscription.stepviews.signup.TvSignUpStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device
import tv.vhx.util.ui.WebViewActivity

private const val AUTH_CODE_CHECK_INTERVAL: Long = 2_000
private const val RESEND_EMAIL_MINIMUM_INTERVAL: Long = 2_000

/**
 * V is the concrete view a step builds; it is covariant, so any case can be stored as
 * SubscriptionStep<AbstractStepView>, which is how previousStep and goNext accept every step.
 */
sealed class SubscriptionStep<out V : AbstractStepView>(
        val subscriptionManager: SubscriptionManager,
        previousStep: SubscriptionStep<AbstractStepView>? = null) {

    //region - VARIABLES

    private var stepView: V? = null

    /**
     * Base answer of isFinalStep(); the steps that end the flow (FinishSubscription, Browse,
     * SwitchAPIEndpoint, Success) override the method instead of setting this field.
     */
    private var isFinalStep: Boolean = false

    /**
     * Link to the step shown before this one; null marks the head of the chain, where a back press
     * finishes the flow instead of navigating.
     */
    internal val previousStep: SubscriptionStep<AbstractStepView>? = previousStep

    var onNavigationCallback: ((NavigationActionType) -> Unit)? = null
        set(value) {
            field = value
            // Assignment recurses through each earlier step's setter. For Start <- Plans <-
            // SignUp, setting it on SignUp also sets Plans and then Start, so a step reached again
            // by goBack can still navigate.
            previousStep?.onNavigationCallback = value
        }

    val view: V?
        get() {
            // prepareView runs only while no view is cached and a context exists; a null result,
            // as Browse and SwitchAPIEndpoint return, is not cached, so the next read calls
            // prepareView again.
            if (stepView == null) {
                context?.let {
                    stepView = prepareView(it)
                }
            }
            return stepView
        }

    /**
     * Non-null only when the manager's context is a TvHomeActivity; AbstractStepView.showMessage
     * uses that to choose the full-screen TV dialog over a plain dialog.
     */
    val tvFragmentManager: FragmentManager?
        get() = (subscriptionManager.context as? TvHomeActivity)?.supportFragmentManager

    val context: Context?
        get() = subscriptionManager.context

    //endregion

    //region - ABSTRACT FUNCTIONS

    internal abstract fun prepareView(context: Context): V?

    //endregion

    //region - CALLBACK FUNCTIONS

    internal fun onSubscriptionsAvailable(callback: (List<Subscription>?) -> Unit) {
        // Without a lifecycle owner nothing is observed and the callback never runs, so callers
        // get no answer at all.
        subscriptionManager.lifecycleOwner?.let { lifecycleOwner ->
            SubscriptionHandler.observeSubscriptionsOnce(lifecycleOwner, subscriptionsAvailableObserver(callback))
        }
    }

    internal fun onPurchasesAvailable(callback: (List<PurchaseData>?) -> Unit) {
        // The same lifecycle-owner rule as in onSubscriptionsAvailable applies to purchases.
        subscriptionManager.lifecycleOwner?.let { lifecycleOwner ->
            SubscriptionHandler.observePurchasesOnce(lifecycleOwner, purchasesAvailableObserver(callback))
        }
    }

    //endregion

    //region - SERIALIZED VALUE FUNCTIONS

    internal open fun setupWithData(data: MutableMap<String, String>) {}

    /**
     * Base steps persist nothing; whatever map a step returns is stored by SerializedStep under
     * data and handed back to setupWithData when the chain is rebuilt.
     */
    internal open fun serializeData(): MutableMap<String, String> = mutableMapOf()

    /**
     * Serializes this step together with every earlier step, since SerializedStep.from recurses
     * through previousStep.
     */
    fun serialize(): String = SerializedStep.from(this).jsonValue

    //endregion

    //region - CORE STEP ACTIONS

    open fun onBackPressed(): Unit? {
        // Non-final steps with a predecessor navigate back to it; final steps and the head of the
        // chain end the flow. The result is null when no navigation callback is set.
        return if (!isFinalStep() && previousStep != null) {
            when (previousStep) {
                is Start -> {
                    goBack(previousStep)
                    // Called after goBack so that Start refreshes its subscribe button once it is
                    // the current step again.
                    previousStep.onResume()
                }
                is TvSignIn -> {
                    // TvSignIn disposes its code polling when it moves forward (its goNext
                    // override calls dispose), so verification is restarted before it is shown
                    // again.
                    previousStep.startActivationCodeVerification()
                    goBack(previousStep)
                }
                else -> goBack(previousStep)
            }
        } else {
            finish()
        }
    }

    open fun onResume() {
        // Do nothing by default.
    }

    /**
     * Returns null and does nothing when no host has registered a callback.
     */
    open fun goBack(step: SubscriptionStep<AbstractStepView>): Unit? {
        return onNavigationCallback?.invoke(NavigationActionType.Back(step))
    }

    open fun goNext(step: SubscriptionStep<AbstractStepView>, animate: Boolean = true) {
        // Handing over the callback before announcing the step lets the new step navigate as soon
        // as the host shows it; the setter also pushes the callback down the new step's own chain.
        step.onNavigationCallback = onNavigationCallback
        onNavigationCallback?.invoke(NavigationActionType.Next(step, animate))
    }

    open fun finish() {
        onNavigationCallback?.invoke(NavigationActionType.Finish)
    }

    open fun isFinalStep(): Boolean = isFinalStep

    //endregion

    //region - COMMON ACTIONS

    internal fun findSubscription(subscriptionId: String, block: (subscription: Subscription?) -> Unit) {
        // The block gets its answer asynchronously once subscriptions arrive, and never if the
        // manager has no lifecycle owner.
        onSubscriptionsAvailable(findSubscriptionObserver(subscriptionId, block))
    }

    internal fun restoreSubscription() {
        // Loading is shown before waiting for purchases; nothing in this method hides it again.
        view?.showLoading()
        onPurchasesAvailable(restoreSubscriptionObserver(this))
    }

    internal fun checkAccountStatus(email: String, callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        subscriptionManager.hasAccount(email) { result ->
            onStatusCheckResult(result, callback)
        }
    }

    internal fun checkSubscriptionStatus(email: String?, callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        // Shares result handling with checkAccountStatus: both go through onStatusCheckResult, so
        // callback only ever sees a non-null status.
        subscriptionManager.isSubscriber(email) { result ->
            onStatusCheckResult(result, callback)
        }
    }

    internal fun onStatusCheckResult(
            result: SubscriptionManager.Result<SubscriptionManager.SubscriptionStatusResult>,
            callback: (SubscriptionManager.SubscriptionStatusResult) -> Unit) {
        // A completed call with a null value is treated like a network error. Example:
        // Completed(null) ends in hideLoading plus showNetworkError, exactly as NetworkError does,
        // and callback is not invoked.
        when (result) {
            is SubscriptionManager.Result.Completed -> result.value?.run {
                callback(this)
            } ?: view?.apply {
                hideLoading()
                showNetworkError()
            }
            is SubscriptionManager.Result.NetworkError -> {
                view?.apply {
                    hideLoading()
                    showNetworkError()
                }
            }
        }
    }

    /**
     * A null password is what the magic-link option of SignInPassword and the resend in Activation
     * pass, so the manager gets a user with only an email. Loading is shown first, and nothing in
     * this method hides it.
     */
    internal fun authenticate(email: String?, password: String? = null, callback: (SubscriptionManager.Result<SubscriptionManager.AuthenticationResult>) -> Unit = {}) {
        view?.showLoading()
        subscriptionManager.authenticate(SubscriptionUser(email = email, password = password), authenticateObserver(this, email, callback))
    }

    internal fun purchase(stepView: AbstractStepView, user: SubscriptionUser, subscriptionId: String?) {
        // Waits for the purchase list before the observer handles the purchase for user and
        // subscriptionId; with no lifecycle owner nothing happens.
        onPurchasesAvailable(purchaseObserver(this, user, stepView, subscriptionId))
    }

    //endregion

    //region - ERROR HANDLERS

    internal fun promptRedirectToRestore() {
        // The message is formatted with the brand name before the dialog is built; nothing is
        // shown when the step has no context.
        val message = VHXApplication.res.getString(R.string.subscription_sign_up_dialog_already_subscribed_message_error, Branded.name)
        context?.showDialogIfNotFinishing(redirectToRestoreAction(this, message))
    }

    internal fun promptRestorePendingSubscription(purchaseData: PurchaseData) {
        val message = VHXApplication.res.getString(R.string.subscription_sign_up_dialog_pending_subscription_message_error)
        context?.showDialogIfNotFinishing(restorePendingSubscriptionAction(this, message, purchaseData))
    }

    //endregion

    //region - ANALYTICS EVENTS

    internal fun sendBranchPurchaseStartedEvent(subscriptionId: String?) {
        // Skipped when wasInstalledFromAmazon is true or the id is null; otherwise the event waits
        // for the subscription list to find the matching subscription.
        if (!VHXApplication.wasInstalledFromAmazon && subscriptionId != null) {
            findSubscription(subscriptionId, sendBranchPurchaseStartedEventCallback)
        }
    }

    //endregion

    //region - SUBSCRIPTION SUCCESS AND FAILURE HANDLING

    internal fun goToFinishOrSuccess() {
        // Picks the step after a successful sign-in. With no pending purchase data it goes
        // straight to Success. With pending data but no customer yet, it shows loading, refreshes
        // permissions and runs this method again. Once a customer exists, a granted permission
        // clears the pending data and shows Success, while a missing one opens FinishSubscription
        // for the stored user email with that purchase.
        val purchaseData = VHXApplication.preferences.pendingSubscriptionPurchaseData
        if (purchaseData != null) {
            if (VHXApplication.preferences.customer == null) {
                view?.showLoading()
                // Re-evaluate once the permission status is known
                PermissionManager.updatePermissionStatus(subscriptionManager) {
                    goToFinishOrSuccess()
                }
            } else if (PermissionManager.hasPermission()) {
                // Cleared before navigating so that a later call does not try to finish the same
                // purchase again.
                VHXApplication.preferences.pendingSubscriptionPurchaseData = null
                goNext(Success(subscriptionManager, this))
            } else {
                val user = SubscriptionUser(email = VHXApplication.preferences.userEmail)
                goNext(FinishSubscription(subscriptionManager, this, user, purchaseData))
            }
        } else {
            goNext(Success(subscriptionManager, this))
        }
    }

    internal fun onPurchaseFinished(purchaseResult: SubscriptionManager.Result<SubscriptionManager.PurchaseResult>) {
        // Unlike RestoreSubscriptionResultHandler, NOT_FOUND here shows a purchase-confirmation
        // error and does not lead to sign-up; a completed value with no branch, including null,
        // only hides loading.
        when (purchaseResult) {
            is SubscriptionManager.Result.Completed -> when (purchaseResult.value) {
                SubscriptionManager.PurchaseResult.SUCCESS -> {
                    goNext(Success(subscriptionManager, this))
                }
                SubscriptionManager.PurchaseResult.PAYMENT_REQUIRED -> {
                    view?.showMessage(R.string.subscription_restore_failed_generic_message_error, tvFragmentManager)
                }
                SubscriptionManager.PurchaseResult.NOT_FOUND, SubscriptionManager.PurchaseResult.UNKNOWN_ERROR -> {
                    view?.showMessage(R.string.subscription_confirmation_purchase_message_error, tvFragmentManager)
                }
            }
            is SubscriptionManager.Result.NetworkError -> {
                view?.showNetworkError()
            }
        }
        // Runs after every outcome, so the loading state of the purchase attempt always ends.
        view?.hideLoading()
    }

    //endregion

    //region - STEP TO SERIALIZED VALUE

    internal class SerializedStep(val type: String, val data: MutableMap<String, String>, private val previousStep: SerializedStep?) {

        /**
         * Rebuilds the chain oldest-first: each case parses previousStep before constructing
         * itself, and setupWithData then restores the saved map. Only Start, Plans, SignUp,
         * SignIn, SignInPassword and Activation are recognized; any other type string yields null,
         * and an unrecognized predecessor leaves the rebuilt step with no previous step.
         */
        fun parseStep(subscriptionManager: SubscriptionManager): SubscriptionStep<AbstractStepView>? {
            var parsedStep: SubscriptionStep<AbstractStepView>? = null
            when (type) {
                // type holds the KClass toString() of the saved step, so a match relies on the
                // same call producing the same string when the data is read back.
                Start::class.toString() -> parsedStep = Start(subscriptionManager)
                Plans::class.toString() -> {
                    val initialStep = previousStep?.parseStep(subscriptionManager)
                    parsedStep = Plans(subscriptionManager, initialStep)
                }
                SignUp::class.toString() -> {
                    val initialStep = previousStep?.parseStep(subscriptionManager)
                    // subscriptionId starts null here and is filled from data by
                    // SignUp.setupWithData below.
                    parsedStep = SignUp(subscriptionManager, null, initialStep)
                }
                SignIn::class.toString() -> {
                    val initialStep = previousStep?.parseStep(subscriptionManager)
                    // Auto sign-in is never restored, so a rebuilt SignIn waits for the user.
                    parsedStep = SignIn(subscriptionManager, false, initialStep)
                }
                SignInPassword::class.toString() -> {
                    // The email is not part of the saved data; it is read from preferences at
                    // parse time.
                    val email = VHXApplication.preferences.subscriptionEmail
                    val initialStep = previousStep?.parseStep(subscriptionManager)
                    parsedStep = SignInPassword(subscriptionManager, email, initialStep)
                }
                Activation::class.toString() -> {
                    val initialStep = previousStep?.parseStep(subscriptionManager)
                    parsedStep = Activation(subscriptionManager, initialStep)
                }
            }
            parsedStep?.setupWithData(data)
            return parsedStep
        }

        /**
         * Gson writes type, data and the nested previousStep, so a chain of three steps becomes
         * three nested objects.
         */
        val jsonValue
            get() = Gson().toJson(this)

        companion object {
            // Recurses through previousStep, so the result mirrors the whole chain from this step
            // back to its head.
            fun from(subscriptionStep: SubscriptionStep<AbstractStepView>): SerializedStep {
                val type: String = subscriptionStep::class.toString()
                val data: MutableMap<String, String> = subscriptionStep.serializeData()
                val previousStep: SerializedStep? = subscriptionStep.previousStep?.let {
                    SerializedStep.from(it)
                }
                return SerializedStep(type, data, previousStep)
            }

            // Adapts a KClass to Gson's Class-based fromJson.
            private fun <T : Any> Gson.fromJson(jsonString: String?, type: KClass<T>): T? = this.fromJson(jsonString, type.java)

            // Gson returns null for null input, so callers must handle a null SerializedStep.
            fun fromJson(json: String?) = Gson().fromJson(json, SerializedStep::class)
        }
    }

    //endregion

    //region - CASES (START)

    class Start(subscriptionManager: SubscriptionManager): SubscriptionStep<StartStepView>(subscriptionManager) {

        //region - STEP VIEW

        var isBrowseOptionAvailable: Boolean
            get() = view?.isBrowseOptionVisible ?: false
            set(value) {
                // Reads and writes go straight to the view, so before a view exists the getter
                // reports false and any value set is dropped.
                view?.isBrowseOptionVisible = value
            }

        //endregion

        //region - SETUP

        override fun onResume() {
            view?.apply {
                // Posting runs the update later on the view's thread instead of inside onResume;
                // the view is read again inside the runnable.
                post {
                    this@Start.view?.updateSubscribeButton()
                }
            }
        }

        override fun prepareView(context: Context): StartStepView? {
            return StartStepView(context).apply {
                // The browse option is offered only while browsing is not already enabled in
                // preferences.
                isBrowseOptionVisible = !VHXApplication.preferences.isBrowsingEnabled
                onSelectedOption = startOptionSelectedAction(this@Start, this)
                // The subscription callback fills in the view after it is created; it fires only
                // when the manager has a lifecycle owner.
                onSubscriptionsAvailable(startSubscriptionsAvailableAction(this))
            }
        }

        //endregion
    }

    //endregion

    //region - CASES (PLANS)

    class Plans(subscriptionManager: SubscriptionManager, previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<PlansStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): PlansStepView? {
            return PlansStepView(context).apply {
                // Each plan option ends in selectedSubscriptionOption: FreeAccount passes no id,
                // and RenewSubscription reuses the brand's parent subscription id.
                onSelectedOption = { option ->
                    when (option) {
                        is PlansStepView.Option.FreeAccount -> selectedSubscriptionOption()
                        is PlansStepView.Option.Monthly -> selectedSubscriptionOption(option.subscriptionId)
                        is PlansStepView.Option.Yearly -> selectedSubscriptionOption(option.subscriptionId)
                        is PlansStepView.Option.ShowTermsAndPrivacy -> WebViewActivity.launchFor(context, Branded.termsOfServiceUrl)
                        is PlansStepView.Option.Contact -> VHXApplication.openZendeskActivityOrEmail(context)
                        is PlansStepView.Option.Restore -> restoreSubscription()
                        is PlansStepView.Option.RenewSubscription -> selectedSubscriptionOption(Branded.amazonParentSubscriptionId)
                    }
                }

                // Loading starts before subscriptions are requested. When wasInstalledFromAmazon
                // is true the list is not requested and hideLoading follows at once, clearing
                // isLoading before the delayed check in AbstractStepView.showLoading, so no
                // progress bar appears.
                showLoading()

                if (!VHXApplication.wasInstalledFromAmazon) {
                    onSubscriptionsAvailable(plansSubscriptionsAvailableAction(this@Plans, this))
                } else {
                    hideLoading()
                }

                // Sent whenever prepareView runs, which is once per cached view.
                AnalyticsClient.sendViewEvent(AnalyticsClient.View.CHECKOUT)
            }
        }

        //endregion

        //region - ACTIONS

        private fun selectedSubscriptionOption(subscriptionId: String? = null) {
            // Tap analytics needs an id and is skipped when wasInstalledFromAmazon is true.
            if (subscriptionId != null) {
                if (!VHXApplication.wasInstalledFromAmazon) {
                    sendSubscriptionTappedEvent(subscriptionId)
                }
            }

            // Logged-out users sign up first and carry the chosen id into SignUp; logged-in users
            // are checked for a pending purchase before the selection action runs.
            if (!VHXApplication.preferences.isLoggedIn) {
                goNext(SignUp(subscriptionManager, subscriptionId, this@Plans))
            } else {
                verifyNoPendingSubscription(subscriptionOptionSelectedAction(this, subscriptionId))
            }
        }

        //endregion

        //region - SUBSCRIPTION PURCHASE HANDLING

        private fun verifyNoPendingSubscription(onNoSubscriptionFound: () -> Unit) {
            // onNoSubscriptionFound is handed to the observer that inspects the purchase list;
            // without a lifecycle owner that list never arrives.
            onPurchasesAvailable(noPendingSubscriptionObserver(this, onNoSubscriptionFound))
        }

        //endregion

        //region - ANALYTICS EVENT

        private fun sendSubscriptionTappedEvent(subscriptionId: String) {
            // The event is sent at once with only the id; the subscription lookup that follows
            // runs asynchronously.
            AnalyticsClient.sendEvent(AnalyticsClient.Event.SUBSCRIBE_TAPPED, null, null, subscriptionId)
            onSubscriptionsAvailable(subscriptionTappedObserver(subscriptionId))
        }

        //endregion
    }

    //endregion

    //region - CASES (SIGN UP)

    class SignUp(
            subscriptionManager: SubscriptionManager,
            var subscriptionId: String? = null,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<AbstractStepView>(subscriptionManager, previousStep) {

        //region - VARIABLES

        var waitingAmazonResponse = false

        //endregion

        //region - SETUP

        override fun setupWithData(data: MutableMap<String, String>) {
            super.setupWithData(data)

            // A missing key keeps the id given to the constructor; parseStep passes null, so the
            // saved value is the one used there.
            data["subscriptionId"]?.let {
                subscriptionId = it
            }
        }

        override fun serializeData(): MutableMap<String, String> {
            return super.serializeData().apply {
                // A null id is left out of the map, which setupWithData later reads as a missing
                // key.
                subscriptionId?.let {
                    put("subscriptionId", it)
                }
            }
        }

        override fun onResume() {
            super.onResume()

            // The flag is consumed once: the first resume where Device.isFireTv() is true clears
            // it, and later resumes skip this block.
            if (Device.isFireTv() && waitingAmazonResponse) {
                waitingAmazonResponse = false

                val activity = context as? TvHomeActivity
                if (activity != null) {
                    // The TV subscription fragment is looked up by its class-name tag; if it is
                    // absent, only the loading indicator is shown.
                    val subscriptionFragment = activity.supportFragmentManager.findFragmentByTag(TvSubscriptionFragment::class.java.name) as? TvSubscriptionFragment
                    subscriptionFragment?.showActionContainer()

                    this@SignUp.view?.showLoading()
                }
            }
        }

        override fun prepareView(context: Context): AbstractStepView? {
            val isTV = (Device.type == Device.Type.TV)

            val stepView: AbstractStepView = if (isTV) {
                TvSignUpStepView(context).apply {
                    // On TV with wasInstalledFromAmazon, the email and password fields are shown
                    // directly; other TV installs show loading until the subscription list
                    // arrives.
                    if (VHXApplication.wasInstalledFromAmazon) {
                        setupEmailPasswordFieldsView()
                    } else {
                        showLoading()
                        onSubscriptionsAvailable(signUpSubscriptionsAvailableObserver(this, this@SignUp))
                    }
                }
            } else {
                SignUpStepView(context)
            }

            // One action serves both views; AbstractStepView has no onSelectedOption, so the view
            // is cast to its concrete type to assign it.
            val onSelectedOption = signUpOptionSelectedAction(this, stepView, isTV, context)
            return if (isTV) {
                (stepView as TvSignUpStepView).onSelectedOption = onSelectedOption
                stepView
            } else {
                (stepView as SignUpStepView).onSelectedOption = onSelectedOption
                stepView
            }
        }

        //endregion

        //region - ACTIONS

        override fun onBackPressed() {
            // A TV sign-up view may handle the back press itself by returning true; only
            // otherwise, or for a non-TV view, does the step navigate back.
            if ((this.view as? TvSignUpStepView)?.onBackPressed() == true) {
                return
            }
            super.onBackPressed()
        }

        //endregion
    }

    //endregion

    //region - CASES (FINISH SUBSCRIPTION)

    class FinishSubscription(
            subscriptionManager: SubscriptionManager,
            previousStep: SubscriptionStep<AbstractStepView>? = null,
            val user: SubscriptionUser,
            val data: PurchaseData): SubscriptionStep<FinishSubscriptionStepView>(subscriptionManager, previousStep) {

        //region - COMPANION OBJECT

        companion object {
            const val RETRY_DELAY_MILLIS = 5000L
            /**
             * canRetry allows retries while at most 30 000 ms have passed since purchaseStartTime.
             * Example: started at 10 000, it is true at 40 000 and false at 40 001.
             */
            const val RETRY_TIMEOUT_MILLIS = 30000L
        }

        //endregion

        //region - VARIABLES

        var purchaseStartTime = 0L

        /**
         * Built once per step, so every scheduled attempt reuses the same runnable, and a pending
         * attempt can be dropped before a new one is posted.
         */
        private val createCustomerRunnable = createCustomerTask(this, subscriptionManager)
        /**
         * Attempts run on the main thread.
         */
        private var purchaseHandler = Handler(Looper.getMainLooper())

        //endregion

        //region - SETUP

        override fun prepareView(context: Context): FinishSubscriptionStepView? {
            return FinishSubscriptionStepView(context).apply {
                // Retry and continue-later are wired before the first attempt is scheduled;
                // continue-later ends the flow.
                onRetryButtonClick = retryButtonClickAction(this, this@FinishSubscription)
                onContinueLaterClick = this@FinishSubscription::finish

                // The retry window starts when the view is built, not when the step object is
                // created.
                purchaseStartTime = System.currentTimeMillis()
                // A zero delay still posts to the main looper, so the first attempt runs after
                // prepareView has returned.
                createCustomerDelayed(0)
            }
        }

        /**
         * Back presses end the flow from here instead of returning to the earlier step.
         */
        override fun isFinalStep(): Boolean = true

        //endregion

        //region - USER ACTIONS

        internal fun canRetry(): Boolean = System.currentTimeMillis() - purchaseStartTime <= RETRY_TIMEOUT_MILLIS

        internal fun createCustomerDelayed(delayMillis: Long) {
            // Clearing all pending callbacks first keeps at most one attempt scheduled on this
            // handler.
            purchaseHandler.removeCallbacksAndMessages(null)
            purchaseHandler.postDelayed(createCustomerRunnable, delayMillis)
        }

        /**
         * Acts only when the context is a HomeActivity holding a SubscriptionFragment tagged
         * "SUBSCRIPTION_FRAGMENT"; otherwise it does nothing.
         */
        internal fun updateNavigationButtons() {
            (context as? HomeActivity)?.supportFragmentManager?.findFragmentByTag("SUBSCRIPTION_FRAGMENT")?.let { fragment ->
                (fragment as? SubscriptionFragment)?.setupNavigationButtons()
            }
        }

        //endregion
    }

    //endregion

    //region - CASES (TV SIGN IN)

    class TvSignIn(
            subscriptionManager: SubscriptionManager,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<TvSignInOptionsStepView>(subscriptionManager, previousStep) {

        //region - COMPANION OBJECT

        companion object {
            /**
             * Eight minutes, converted to 480 000 ms in scheduleStepBack.
             */
            const val STEP_BACK_TIMEOUT_MINUTES = 8L
        }

        //endregion

        //region - VARIABLES

        private var activationCode: String = ""
        /**
         * Built once when the step is created, delivering on the main thread; each
         * refreshActivationCode subscribes to this same stream.
         */
        private val authCodeObservable = VimeoOTTApiClient.publicApi.authenticationCode.observeOn(AndroidSchedulers.mainThread()).toObservable()
        /**
         * The two subscriptions and the step-back timer are released together by dispose().
         */
        private var refreshCodeDisposable: Disposable? = null
        private var verifyCodeDisposable: Disposable? = null
        /**
         * Each scheduling cancels the previous timer first, so at most one step-back timer is
         * live.
         */
        private var stepBackTimer: Timer? = null

        //endregion

        //region - SETUP

        override fun prepareView(context: Context): TvSignInOptionsStepView? {
            return TvSignInOptionsStepView(context).apply {
                // The activation-code mode stays on this step and hides the side menu and the
                // fragment's action container. The password mode cancels the step-back timer and
                // moves to SignInEmailPassword without animation.
                onSelectedMode = { mode ->
                    if (mode == TvSignInOptionsStepView.SignInMode.ActivationCode) {
                        (context as? TvHomeActivity)?.let { activity ->
                            this@TvSignIn.view?.sideMenuVisible = false
                            (activity.supportFragmentManager.findFragmentByTag(TvSubscriptionFragment::class.java.name) as? TvSubscriptionFragment)?.hideActionsContainer()
                        }
                    } else if (mode == TvSignInOptionsStepView.SignInMode.Password) {
                        stepBackTimer?.cancel()
                        goNext(SignInEmailPassword(this@TvSignIn.subscriptionManager, this@TvSignIn), false)
                    }
                }
                AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_IN)
                // Fetching a code also starts verification once the code arrives.
                refreshActivationCode()
            }
        }

        override fun onBackPressed() {
            // With the side menu hidden, the first back press only reopens and refocuses it; a
            // back press with the menu visible stops polling and navigates back.
            if (view?.sideMenuVisible == false) {
                view?.sideMenuVisible = true
                view?.requestFocus()
            } else {
                dispose()
                super.onBackPressed()
            }
        }

        //endregion

        //region - ACTIONS

        override fun onResume() {
            super.onResume()
            // The old subscriptions and timer are dropped before a fresh code is fetched, so
            // returning to this step always requests a new code.
            dispose()

            refreshActivationCode()
        }

        override fun goNext(step: SubscriptionStep<AbstractStepView>, animate: Boolean) {
            // Stops polling and the timer so they do not run while another step is shown; the base
            // onBackPressed of the next step restarts verification when the user returns.
            dispose()
            super.goNext(step, animate)
        }

        //endregion

        //region - INTERNAL FUNCTIONS

        private fun scheduleStepBack() {
            stepBackTimer?.cancel()
            // java.util.Timer runs the task on its own background thread once the eight minutes
            // pass.
            stepBackTimer = Timer("StepBackTimer").apply {
                schedule(stepBackTask(this@TvSignIn), TimeUnit.MINUTES.toMillis(STEP_BACK_TIMEOUT_MINUTES))
            }
        }

        private fun refreshActivationCode() {
            // Disposing first keeps only one code subscription active.
            refreshCodeDisposable?.dispose()
            // On failure the view shows the no-connection text with false as its second argument;
            // on success the code is stored, displayed and handed to verification.
            refreshCodeDisposable = authCodeObservable.subscribeBy(
                    onError = {
                        val message = VHXApplication.getString(R.string.general_no_connection_error)
                        view?.updateActivationCode(message, false)
                    },
                    onNext = { response ->
                        activationCode = response.code
                        view?.updateActivationCode(activationCode)

                        startActivationCodeVerification()
                    }
            )
        }

        //endregion

        //region - OAUTH CODE VERIFICATION

        fun startActivationCodeVerification() {
            // The step-back countdown restarts with each verification, so the eight minutes count
            // from the latest code.
            scheduleStepBack()
            verifyCodeDisposable?.dispose()
            // The token request for the current code passes through the success consumer, the
            // retry function and the flatMap into a subscription status, running on the io
            // scheduler and delivering on the main thread. Errors go to verificationErrorAction;
            // on success everything is disposed, authentication is recorded and
            // goToFinishOrSuccess picks the next step.
            verifyCodeDisposable = VimeoOTTApiClient.publicApi.fetchOAuthToken(activationCode)
                    .doOnSuccess(verificationSuccessConsumer)
                    .retryWhen(verificationRetryFunction)
                    .flatMap(verificationFlatMapFunction(this))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeBy(verificationErrorAction(this)) { subscriptionStatusResult ->
                        dispose()

                        AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)
                        goToFinishOrSuccess()
                    }
        }

        //endregion

        //region - DISPOSAL

        fun dispose() {
            // Null fields are skipped, so dispose can run before any code was requested and can
            // run again later.
            stepBackTimer?.cancel()
            verifyCodeDisposable?.dispose()
            refreshCodeDisposable?.dispose()
        }

        //endregion
    }

    //endregion

    //region - CASES (SIGN IN EMAIL PASSWORD)

    class SignInEmailPassword(
            subscriptionManager: SubscriptionManager,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<TvSignInStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): TvSignInStepView? {
            return TvSignInStepView(context).apply {
                // This reaches the base onBackPressed, which for a TvSignIn predecessor restarts
                // code verification before returning to it.
                onSignInWithActivationLinkPressed = { this@SignInEmailPassword.onBackPressed() }
                onContinueButtonPressed = signInEmailPasswordContinueAction(this@SignInEmailPassword, this)
                // The view gets the step's manager so its own actions use the same one.
                subscriptionManager = this@SignInEmailPassword.subscriptionManager
            }
        }

        //endregion
    }

    //endregion

    //region - CASES (SIGN IN)

    class SignIn(
            subscriptionManager: SubscriptionManager,
            private val autoSignIn: Boolean = false,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<SignInStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): SignInStepView? {
            return SignInStepView(context).apply {
                onDoneWithEmail = signInDoneAction(this@SignIn, this, context)
                AnalyticsClient.sendEvent(AnalyticsClient.Event.SIGN_IN)

                if (autoSignIn) {
                    // With autoSignIn, performClick runs the continue button's click listener as
                    // soon as the view is built; parseStep always rebuilds this step with
                    // autoSignIn false.
                    continueButton?.performClick()
                }
            }
        }

        //endregion
    }

    //endregion

    //region - CASES (SIGN IN PASSWORD)

    class SignInPassword(
            subscriptionManager: SubscriptionManager,
            private val email: String?,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<SignInPasswordStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): SignInPasswordStepView? {
            return SignInPasswordStepView(context).apply {
                // A password sign-in and a magic-link request both call authenticate with the same
                // email; the link request leaves the password null.
                onOptionSelected = { option ->
                    when (option) {
                        is SignInPasswordStepView.Option.SignInWithPassword -> authenticate(email, option.password)
                        is SignInPasswordStepView.Option.SignInWithMagicLink -> authenticate(email)
                        is SignInPasswordStepView.Option.ForgotPassword -> {
                            // The forgot-password page for this email opens in whatever app
                            // handles the URL.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(Branded.forgotPasswordUrlForEmail(email)))
                            // When no app resolves the intent, a toast is shown instead of
                            // startActivity, which would otherwise throw
                            // ActivityNotFoundException.
                            if (intent.resolveActivity(context.packageManager) == null) {
                                VHXApplication.showToast(R.string.subscription_sign_in_recover_password_app_error)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                    }
                }
            }
        }

        //endregion
    }

    //endregion

    //region - CASES (ACTIVATION)

    class Activation(
            subscriptionManager: SubscriptionManager,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<SignInMagicLinkStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): SignInMagicLinkStepView? {
            return SignInMagicLinkStepView(context).apply {
                // The view starts in the waiting state for the email stored in preferences.
                state = SignInMagicLinkStepView.State.WAITING_EMAIL
                targetEmail = VHXApplication.preferences.subscriptionEmail
                onSelectedOption = { option ->
                    when (option) {
                        SignInMagicLinkStepView.Option.OPEN_EMAIL_APP -> {
                            // ACTION_MAIN with CATEGORY_APP_EMAIL asks for an email app's main
                            // screen; if none resolves, a toast is shown instead.
                            val intent = Intent(Intent.ACTION_MAIN).apply {
                                addCategory(Intent.CATEGORY_APP_EMAIL)
                            }
                            if (intent.resolveActivity(context.packageManager) == null) {
                                VHXApplication.showToast(R.string.subscription_sign_in_magic_link_open_email_app_error)
                            } else {
                                context.startActivity(intent)
                            }
                        }
                        SignInMagicLinkStepView.Option.RESEND_EMAIL -> {
                            // The view moves to the sending state before the request;
                            // changeSendEmailState is what returns it to waiting.
                            state = SignInMagicLinkStepView.State.SENDING_EMAIL

                            val email = VHXApplication.preferences.subscriptionEmail
                            authenticate(email)
                        }
                    }
                }

                // Status checking begins as soon as the view is built.
                startCheckAuthenticationThread()
            }
        }

        private fun startCheckAuthenticationThread() {
            // The manager checks with the stored email and status URL; a false result does nothing
            // here.
            subscriptionManager.startCheckingAuthenticationStatus(
                    SubscriptionUser(email = VHXApplication.preferences.subscriptionEmail),
                    VHXApplication.preferences.statusUrl
            ) { authenticationOk ->
                if (authenticationOk) {
                    // Steps reached from SignUp skip the authentication event.
                    if (previousStep !is SubscriptionStep.SignUp) {
                        AnalyticsClient.sendEvent(AnalyticsClient.Event.AUTHENTICATION)
                    }

                    // Checking is stopped before goToFinishOrSuccess picks the next step.
                    subscriptionManager.stopCheckingAuthentication()
                    goToFinishOrSuccess()
                }
            }
        }

        //endregion

        //region - INTERNAL FUNCTIONS

        internal fun changeSendEmailState() {
            // After 2000 ms the view returns to waiting, read again inside the runnable, while
            // checking restarts at once.
            view?.postDelayed({
                view?.state = SignInMagicLinkStepView.State.WAITING_EMAIL
            }, 2000)

            startCheckAuthenticationThread()
        }

        //endregion

        //region - NAVIGATION ACTIONS

        override fun onBackPressed() {
            // Back and finish both ask for confirmation first. Only a confirmed cancel stops
            // checking and runs the base behaviour, and with no context neither happens.
            promptForCancelConfirmation {
                subscriptionManager.stopCheckingAuthentication()
                super.onBackPressed()
            }
        }

        override fun finish() {
            promptForCancelConfirmation {
                subscriptionManager.stopCheckingAuthentication()
                super.finish()
            }
        }

        private fun promptForCancelConfirmation(action: () -> Unit) =
                context?.showDialogIfNotFinishing(cancelConfirmationAction(action))

        //endregion
    }

    //endregion

    //region - CASES (BROWSE)

    class Browse(
            subscriptionManager: SubscriptionManager,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<AbstractStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): AbstractStepView? {
            // This step has no screen: it ends the flow as soon as its view is requested.
            finish()
            return null
        }

        override fun isFinalStep(): Boolean = true

        //endregion
    }

    //endregion

    //region - CASES (SWITCH API ENDPOINT)

    class SwitchAPIEndpoint(
            subscriptionManager: SubscriptionManager,
            val targetServerURI: String,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<AbstractStepView>(subscriptionManager, previousStep) {

        //region - SETUP

        override fun prepareView(context: Context): AbstractStepView? {
            // Like Browse, it finishes as soon as its view is requested; targetServerURI stays on
            // the step object.
            finish()
            return null
        }

        override fun isFinalStep(): Boolean = true

        //endregion
    }

    //endregion

    //region - CASES (SUCCESS)

    class Success(
            subscriptionManager: SubscriptionManager,
            previousStep: SubscriptionStep<AbstractStepView>? = null): SubscriptionStep<SuccessStepView>(subscriptionManager, previousStep) {

        //region - COMPANION OBJECT

        companion object {
            /**
             * Three seconds before a non-TV success screen closes itself.
             */
            private const val SUCCESS_MESSAGE_INTERVAL = 3000L
        }

        //endregion

        //region - SETUP

        override fun prepareView(context: Context): SuccessStepView? {
            return SuccessStepView(context).apply {
                // TV waits for the start-watching button; other devices finish on their own after
                // SUCCESS_MESSAGE_INTERVAL.
                if (Device.type == Device.Type.TV) {
                    onStartWatchingButtonPressed = { this@Success.finish() }
                } else {
                    postDelayed({
                        finish()
                    }, SUCCESS_MESSAGE_INTERVAL)
                }

                AnalyticsClient.onView(AnalyticsClient.View.LOGIN_SUCCESSFUL)
            }
        }

        override fun isFinalStep(): Boolean = true

        //endregion

        //region - ACTIONS

        override fun onResume() {
            super.onResume()

            // On phones, resuming this step finishes the flow at once instead of showing the
            // message again.
            if (Device.Type.PHONE == Device.type) {
                finish()
            }
        }

        //endregion
    }

    //endregion
}
