/*
 * Handles sign-in, subscription status checks, store purchase and restore, and the saved step of
 * the subscription flow. It turns SubscriptionClient callbacks and HTTP codes into small enums
 * wrapped in Result. Most successful responses are written into VHXApplication.preferences (user
 * details, email, OAuth token, customer), and later calls read them back; for example, the status
 * checks skip the user lookup once an email is stored. Store receipts arrive as PurchaseData and
 * become Amazon or Google billing JSON depending on where the app was installed. Magic-link
 * polling runs on the AuthenticationStatusThread kept in `thread`, and destroy cancels it and
 * releases the handler.
 */
package tv.vhx.api.subscription

import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import retrofit2.HttpException
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.Customer
import tv.vhx.api.models.JSONModel
import tv.vhx.api.models.authentication.AuthenticationResponse
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.models.subscription.AmazonSubscriptionBilling
import tv.vhx.api.models.subscription.CustomerWithOAuth
import tv.vhx.api.models.subscription.GoogleSubscriptionBilling
import tv.vhx.api.models.subscription.SubscriptionAuthentication
import tv.vhx.api.models.subscription.SubscriptionPurchase
import tv.vhx.api.models.subscription.SubscriptionUser
import tv.vhx.extension.debugLog
import tv.vhx.inapp.AmazonSubscriptionHandler
import tv.vhx.inapp.PaymentListener
import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.SubscriptionHandler
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.subscription.SubscriptionStep
import tv.vhx.ui.subscription.stepviews.AbstractStepView
import tv.vhx.util.Branded
import tv.vhx.util.Device

/**
 * The context is used only to build the client; screen access later goes through the handler's
 * activity reference.
 */
class SubscriptionManager(context: Context, private val subscriptionHandler: SubscriptionHandler) {
    /**
     * Built once in init and bound to Branded.id, so every request targets that brand.
     */
    private val client: SubscriptionClient

    /**
     * Holds the current polling thread. Each new poll replaces it, and it is not cleared after
     * cancelling.
     */
    private var thread: AuthenticationStatusThread? = null

    // region Enumerables

    sealed class Result<T> {
        /**
         * Carries no value. It is sent when no HTTP response arrived, and by the status checks for
         * HTTP codes they do not map.
         */
        class NetworkError<T> : Result<T>()
        class Completed<T>(val value: T) : Result<T>()
    }

    /**
     * MAGIC_LINK means the server wants the sign-in confirmed by email link and a status URL was
     * saved for polling.
     */
    enum class AuthenticationResult {
        SUCCESS, MAGIC_LINK, UNAUTHORIZED, FAILED
    }

    /**
     * Set by parsePurchaseResponse: 404 gives NOT_FOUND, 402 gives PAYMENT_REQUIRED, and any other
     * HTTP failure gives UNKNOWN_ERROR.
     */
    enum class PurchaseResult {
        SUCCESS, PAYMENT_REQUIRED, NOT_FOUND, UNKNOWN_ERROR
    }

    /**
     * NONE comes from a 404 lookup, and UNKNOWN only from hasAccount, which learns that an account
     * exists but not whether it subscribes.
     */
    enum class SubscriptionStatusResult {
        ACTIVE, NEED_RENEW, UNKNOWN, NONE
    }

    // endregion

    init {
        client = SubscriptionClient(context, Branded.id)
    }

    // region Getters

    val lifecycleOwner: LifecycleOwner
        get() = subscriptionHandler.lifecycleOwner

    /**
     * If the reference returns null, the cast `as Context` throws instead of yielding null.
     */
    val context: Context
        get() = subscriptionHandler.targetActivityRef.get() as Context

    // endregion

    // region Authentication

    fun authenticate(email: String, password: String, callback: (Boolean) -> Unit) {
        // Reduces the result to a Boolean, so MAGIC_LINK, UNAUTHORIZED, FAILED and network errors
        // all report false.
        authenticate(SubscriptionUser(null, email, password, false)) {
            callback(it is Result.Completed && it.value == AuthenticationResult.SUCCESS)
        }
    }

    /**
     * The callback runs once per path: 401 and other failure codes answer directly and leave
     * `response` null, while success and 405 fall through to the shared handling below.
     */
    fun authenticate(subscriptionUser: SubscriptionUser, callback: (Result<AuthenticationResult>) -> Unit) {
        client.authenticate(subscriptionAuthenticationFromUser(subscriptionUser)) { result ->
            var response: AuthenticationResponse? = null

            when (result) {
                is SubscriptionClient.RequestResult.Success -> {
                    response = result.value
                }
                is SubscriptionClient.RequestResult.Failed -> {
                    // A 405 still carries an AuthenticationResponse body, which is parsed and then
                    // handled like a success body.
                    when (result.error.response?.code()) {
                        405 -> {
                            response = result.error.bodyAs(AuthenticationResponse::class.java)

                            // Save the pending user ID
                            VHXApplication.preferences.pendingUserId = response?.user?.id
                        }
                        401 -> callback(Result.Completed(AuthenticationResult.UNAUTHORIZED))
                        else -> callback(Result.Completed(AuthenticationResult.FAILED)) // Other error.
                    }
                }
                else -> callback(Result.NetworkError())
            }

            // Shared by the success and 405 paths; user details and the email are stored whatever
            // result type the body holds.
            if (response != null) {
                VHXApplication.preferences.userDetails = response.user
                VHXApplication.preferences.userEmail = subscriptionUser.email
                val authenticationResult = when (val authResult = response.result) {
                    is AuthenticationResponse.Result.MagicLink -> {
                        // Drops the first character of the status URL, so "/s/1" is stored as
                        // "s/1".
                        VHXApplication.preferences.statusUrl = authResult.statusUrl.substring(1)
                        AuthenticationResult.MAGIC_LINK
                    }
                    is AuthenticationResponse.Result.Authenticated -> {
                        // Only a fully authenticated result stores a token and user ID; the
                        // magic-link path stores just the status URL.
                        VHXApplication.preferences.privateOAuthToken = authResult.oAuthToken
                        VHXApplication.preferences.userId = response.user.id
                        AuthenticationResult.SUCCESS
                    }
                    else -> AuthenticationResult.FAILED
                }

                callback(Result.Completed(authenticationResult))
            }
        }
    }

    // endregion

    // region Sign up

    private fun subscriptionAuthenticationFromUser(subscriptionUser: SubscriptionUser) = SubscriptionAuthentication(
            subscriptionUser.email,
            subscriptionUser.password,
            Branded.clientId,
            Branded.clientSecret)

    /**
     * When a poll thread exists, the new one is created only inside that thread's cancel callback,
     * so it starts after the cancel finishes; when none is stored, the run block starts one right
     * away.
     */
    fun startCheckingAuthenticationStatus(subscriptionUser: SubscriptionUser, statusURI: String?, callback: (Boolean) -> Unit) {
        thread?.let { thread ->
            thread.cancel {
                this.thread = AuthenticationStatusThread(this, subscriptionUser, statusURI, callback).also {
                    it.start()
                }
            }
        }
                ?: run {
                    thread = AuthenticationStatusThread(this, subscriptionUser, statusURI, callback).also {
                        it.start()
                    }
                }
    }

    /**
     * Sends the same credentials as the sign-in request along with the status URI.
     */
    fun checkAuthenticationStatus(subscriptionUser: SubscriptionUser,
                                  statusURI: String,
                                  callback: (SubscriptionClient.RequestResult<OAuthToken?>) -> Unit) {
        client.checkAuthenticationStatus(subscriptionAuthenticationFromUser(subscriptionUser), statusURI, callback)
    }

    /**
     * Cancels without clearing `thread`, so a later start cancels it again before replacing it.
     */
    fun stopCheckingAuthentication() {
        thread?.cancel {}
    }

    // endregion

    // region Subscription status

    fun isSubscriber(callback: (Result<SubscriptionStatusResult>) -> Unit): Disposable? {
        // Returns a Disposable only when the user must be looked up first. With a stored email the
        // check is purely callback-based, so null is returned.
        val lastSubEmail = VHXApplication.preferences.userEmail

        // Call customer lookup by email if a previous email has been looked up before (no user id required).
        lastSubEmail?.let {
            isSubscriber(it, callback)
        } ?:  return client.checkSubscriptionStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The looked-up user is stored before its email is used for the subscription
                    // check.
                    VHXApplication.preferences.userDetails = it
                    isSubscriber(it.email, callback)
                }, {
                    callback(Result.NetworkError())
                })

        return null
    }

    /**
     * The email may be null and is passed to the client unchanged.
     */
    fun isSubscriber(email: String?, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        client.checkSubscriptionStatus(email) { result ->
            when (result) {
                is SubscriptionClient.RequestResult.Success -> {
                    // A null customer or one without a subscription for Branded.id both yield
                    // NEED_RENEW.
                    val status = if (result.value?.hasSubscriptionFor(Branded.id) == true) {
                        SubscriptionStatusResult.ACTIVE
                    } else {
                        SubscriptionStatusResult.NEED_RENEW
                    }

                    // Stored even when null, which clears any previous customer.
                    VHXApplication.preferences.customer = result.value
                    callback(Result.Completed(status))
                }
                is SubscriptionClient.RequestResult.Failed -> {
                    val response = result.error.response
                    // Only 404 maps to a status (NONE); a 500, for example, becomes NetworkError,
                    // and the labelled return keeps Completed from also being sent.
                    val status = when (response?.code()) {
                        404 -> SubscriptionStatusResult.NONE
                        else -> {
                            callback(Result.NetworkError())
                            return@checkSubscriptionStatus
                        }
                    }

                    callback(Result.Completed(status))
                }
                is SubscriptionClient.RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                }
            }
        }
    }

    /**
     * A 200 only shows that the account exists, so the status is reported as UNKNOWN.
     */
    fun hasAccount(email: String, callback: (Result<SubscriptionStatusResult>) -> Unit) {
        client.checkAccountStatus(email) { result ->
            when (result) {
                is SubscriptionClient.RequestResult.Success -> {
                    callback(Result.Completed(SubscriptionStatusResult.UNKNOWN))
                }
                is SubscriptionClient.RequestResult.Failed -> {
                    val response = result.error.response
                    val status = when (response?.code()) {
                        404 -> {
                            SubscriptionStatusResult.NONE
                        }
                        else -> {
                            callback(Result.NetworkError())
                            return@checkAccountStatus
                        }
                    }

                    callback(Result.Completed(status))
                }
                is SubscriptionClient.RequestResult.NetworkError -> {
                    callback(Result.NetworkError())
                }
            }
        }
    }

    /**
     * Does the same lookup as the callback version but as a Single with no schedulers applied.
     * Nothing runs until the caller subscribes, and the caller picks the threads.
     */
    val isSubscriber: Single<SubscriptionStatusResult>
        get() {
            val lastEmail = VHXApplication.preferences.userEmail
            val lookupByUserId = lastEmail == null
            // Without a stored email, look up the current user first
            val doUserLookup: Single<out Any> = if (lookupByUserId) {
                client.checkSubscriptionStatus().doOnSuccess { VHXApplication.preferences.userDetails = it }
            } else {
                // Placeholder so both branches feed the same flatMap; its value is ignored.
                Single.just(true)
            }
            return doUserLookup
                    .flatMap {
                        // Use last known email if lookupByUserId is false
                        val email = VHXApplication.preferences.userEmail

                        // The email is read from preferences at subscription time, after any user
                        // lookup above has finished.
                        client.checkSubscriptionStatus(email)
                    }
                    .map(
                            Function { customer: Customer ->
                                VHXApplication.preferences.customer = customer
                                // Saves the customer, then reports ACTIVE only if it holds a
                                // subscription for Branded.id.
                                if (customer.hasSubscriptionFor(Branded.id)) {
                                    return@Function SubscriptionStatusResult.ACTIVE
                                }
                                SubscriptionStatusResult.NEED_RENEW
                            })
                    .onErrorReturn(
                            Function { error: Throwable ->
                                if (error is HttpException) {
                                    // Only an HTTP 404 is turned into NONE; every other error,
                                    // HTTP or not, is rethrown so the Single fails.
                                    val code = error.code()
                                    if (code == 404) {
                                        return@Function SubscriptionStatusResult.NONE
                                    }
                                }
                                throw error
                            })
        }

    // endregion

    // region Purchase

    fun buy(subscriptionId: String, paymentListener: PaymentListener) {
        // The store purchase itself is handled by the subscription handler; its PurchaseData is
        // later passed to purchase.
        subscriptionHandler.buy(subscriptionId, paymentListener)
    }

    fun purchase(subscriptionUser: SubscriptionUser, purchaseData: PurchaseData, callback: (Result<PurchaseResult>) -> Unit) {
        // The billing JSON format depends on the install source (see toBillingJson).
        val subscriptionPurchase = SubscriptionPurchase.forPurchasing(subscriptionUser, toBillingJson(purchaseData))
        // The purchase data and user are stored before the request and cleared only when a
        // response arrives.
        VHXApplication.preferences.pendingSubscriptionPurchaseData = purchaseData
        VHXApplication.preferences.pendingSubscriptionUser = subscriptionUser

        // A configured failure result is returned instead of purchasing
        val failSubscriptionPurchase = VHXApplication.preferences.failSubscription

        // A configured value overrides the request. It is matched to a PurchaseResult name
        // ignoring case: "payment_required" yields Completed(PAYMENT_REQUIRED), and an unmatched
        // value yields NetworkError. No request is sent and the pending data stays stored.
        if (failSubscriptionPurchase?.isNotEmpty() == true) {
            val failResult = PurchaseResult.values().find { it.name.equals(failSubscriptionPurchase, ignoreCase = true) }
            val result = failResult?.let {
                Result.Completed(it)
            } ?: run {
                Result.NetworkError<PurchaseResult>()
            }
            debugLog("Failure result: ${result::class.java.simpleName}($failResult)")
            callback(result)
            return
        }

        // Read before the request, because parsePurchaseResponse writes the new user's data into
        // preferences.
        val hadUser = VHXApplication.preferences.isLoggedIn

        client.purchase(subscriptionPurchase) { result ->
            VHXApplication.preferences.pendingSubscriptionPurchaseData = null
            VHXApplication.preferences.pendingSubscriptionUser = null

            // The caller is answered before the analytics and fulfillment steps.
            callback(parsePurchaseResponse(result))

            if (result is SubscriptionClient.RequestResult.Success) {
                // Account-creation events are sent only when nobody was logged in before this
                // purchase.
                if (!hadUser) {
                    AnalyticsClient.sendEvent(AnalyticsClient.Event.ACCOUNT_CREATED)
                    AnalyticsClient.sendFacebookRegistrationCompletedEvent()
                }

                // Amazon fulfillment is reported only after the server accepts the purchase.
                if (VHXApplication.wasInstalledFromAmazon) {
                    AmazonSubscriptionHandler.notifyFulfillment(purchaseData)
                }
            }
        }
    }

    /**
     * Unlike purchase, this stores no pending data and sends both events on every success.
     */
    fun createFreeAccount(subscriptionUser: SubscriptionUser, callback: (Result<PurchaseResult>) -> Unit) {
        val subscriptionPurchase = SubscriptionPurchase.forFreeAccount(subscriptionUser)

        client.purchase(subscriptionPurchase) { result ->
            callback(parsePurchaseResponse(result))
            if (result is SubscriptionClient.RequestResult.Success) {
                AnalyticsClient.sendEvent(AnalyticsClient.Event.ACCOUNT_CREATED)
                AnalyticsClient.sendEvent(AnalyticsClient.Event.REGISTRATION_COMPLETED)
            }
        }
    }

    /**
     * Looks up the customer by store billing; on success, parsePurchaseResponse stores that
     * customer's credentials.
     */
    fun restore(purchaseData: PurchaseData, callback: (Result<PurchaseResult>) -> Unit) {
        val subscriptionPurchase = SubscriptionPurchase.forRestoring(toBillingJson(purchaseData))

        client.findCustomerByBilling(subscriptionPurchase) { result ->
            callback(parsePurchaseResponse(result))
        }
    }

    /**
     * Any outcome other than Success, including HTTP errors, yields null.
     */
    fun getPurchaseEmail(purchaseData: PurchaseData, callback: (String?) -> Unit) {
        val subscriptionPurchase = SubscriptionPurchase.forRestoring(toBillingJson(purchaseData))

        client.findCustomerByBilling(subscriptionPurchase) { result ->
            if (result is SubscriptionClient.RequestResult.Success) {
                callback(result.value?.email)
            } else {
                callback(null)
            }
        }
    }

    /**
     * On Success, the customer's token, ID, name and email overwrite the stored ones; a null
     * customer sets them all to null.
     */
    private fun parsePurchaseResponse(result: SubscriptionClient.RequestResult<CustomerWithOAuth?>): Result<PurchaseResult> {
        when (result) {
            is SubscriptionClient.RequestResult.Success -> {
                val customer = result.value
                VHXApplication.preferences.privateOAuthToken = customer?.oAuthToken
                VHXApplication.preferences.userId = customer?.id?.toString()
                VHXApplication.preferences.userName = customer?.name
                VHXApplication.preferences.userEmail = customer?.email
                return Result.Completed(PurchaseResult.SUCCESS)
            }
            is SubscriptionClient.RequestResult.Failed -> {
                val response = result.error.response
                val resultStatus = when (response?.code()) {
                    404 -> PurchaseResult.NOT_FOUND
                    402 -> PurchaseResult.PAYMENT_REQUIRED
                    else -> PurchaseResult.UNKNOWN_ERROR
                }
                return Result.Completed(resultStatus)
            }
            else -> return Result.NetworkError()
        }
    }

    // endregion

    // region Flow

    fun setCurrentSubscriptionStep(value: SubscriptionStep<out AbstractStepView>) {
        // Saved in serialized form so the flow can resume at this step later.
        VHXApplication.preferences.subscriptionStep = value.serialize()
    }

    /**
     * Falls back to Start when nothing is stored, the JSON doesn't parse, or the parsed step isn't
     * a SubscriptionStep.
     */
    fun getCurrentSubscriptionStep(): SubscriptionStep<AbstractStepView> {
        val step = SubscriptionStep.SerializedStep.fromJson(VHXApplication.preferences.subscriptionStep)?.let { serializedStep ->
            @Suppress("UNCHECKED_CAST")
            serializedStep.parseStep(this) as? SubscriptionStep<AbstractStepView>
        }

        return step ?: SubscriptionStep.Start(this)
    }

    // endregion

    // region Helpers

    private fun toBillingJson(purchaseData: PurchaseData): JSONModel {
        // Amazon installs send the token, user ID and marketplace, while Google billing sends the
        // package, product ID and token.
        return if (VHXApplication.wasInstalledFromAmazon) {
            AmazonSubscriptionBilling(purchaseData.purchaseToken, purchaseData.amazonUserId, purchaseData.amazonMarketPlace)
        } else {
            GoogleSubscriptionBilling(purchaseData.packageName, purchaseData.productId, purchaseData.purchaseToken)
        }
    }

    /**
     * Stops any status polling before the handler is released.
     */
    fun destroy() {
        thread?.cancel {}
        subscriptionHandler.onDestroy()
    }

    // endregion

    companion object {
        /**
         * On TV the dialog appears only when the context is a TvHomeActivity; any other context
         * shows nothing. Elsewhere an AlertDialog is used, and its dismiss listener also runs when
         * OK closes it.
         */
        fun showSubscriptionExpiredMessage(context: Context, onDismissListener: (DialogInterface) -> Unit = {}) {
            when (Device.type) {
                Device.Type.TV -> {
                    (context as? TvHomeActivity)?.let { activity ->
                        TvFullScreenDialog()
                                .setTitle(R.string.general_renew_message_tv_text)
                                .setupCancelButton(R.string.general_ok_button)
                                .setOnDismissListener(onDismissListener)
                                .also {
                                    it.show(activity.supportFragmentManager)
                                }
                    }
                }
                else -> {
                    val message = R.string.general_renew_message_text_sign_in_only
                    val buttonText = R.string.general_ok_button

                    AlertDialog.Builder(context, R.style.ThemedDialog)
                            .setMessage(message)
                            .setPositiveButton(buttonText, null)
                            .setOnDismissListener { onDismissListener(it) }
                            .show()
                }
            }
        }
    }
}
