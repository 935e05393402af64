/*
 * Connects the Amazon in-app purchasing service to the shared BillingApi streams. The init block
 * registers this object as the listener, so every request made here (product data, purchase,
 * purchase updates, fulfillment) is answered later in one of the on...Response callbacks. Those
 * callbacks turn Amazon Product and Receipt objects into BillingProduct and ReceiptData and push
 * them into the inherited subjects and live data. currencyCode is filled only by the user data
 * response, so products converted before it arrives carry a null currency. pendingBuyTrialDays
 * links one buy call to the next purchase response, and sentErrors limits analytics logging to one
 * report per exception class.
 */
package tv.vhx.billing

import android.app.Activity
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.Product
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.Receipt
import com.amazon.device.iap.model.RequestId
import com.amazon.device.iap.model.UserData
import com.amazon.device.iap.model.UserDataResponse
import java.text.NumberFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.firebase.NotificationFilterManager
import tv.vhx.util.Branded

@Suppress("PrivatePropertyName")
class AmazonBillingApi : BillingApi(), PurchasingListener {

    private var currencyCode: String? = null
    /**
     * Trial days of the SKU being bought, set by buy and read then cleared by onPurchaseResponse.
     * It is null when the SKU is neither the current monthly nor yearly product, or when its trial
     * is zero. Volatile so a write on one thread is seen by a read on another.
     */
    @Volatile private var pendingBuyTrialDays: Int? = null
    /**
     * Simple class names of exceptions already sent to analytics, shared by tryAndLogExceptions
     * and toBillingProduct, so each exception class is logged once per instance.
     */
    private val sentErrors = ArrayList<String>()

    init {
        tryAndLogExceptions {
            // Setup Amazon Purchasing Service
            PurchasingService.registerListener(VHXApplication.context, this)
            PurchasingService.getUserData()
        }
    }

    override fun requestSubscriptions() {
        tryAndLogExceptions {
            // The parent subscription id is never queried. If nothing remains, no request is made,
            // so no product data response arrives and subscriptionsLiveData is not updated.
            val subsSkus = Branded.subscriptionIds - Branded.amazonParentSubscriptionId
            if (subsSkus.isNotEmpty()) PurchasingService.getProductData(subsSkus)
        }
    }

    override fun requestInApps(inAppIds: List<String>) {
        tryAndLogExceptions {
            // An empty list is answered at once with an empty set, because no request is made and
            // no callback would follow.
            if (inAppIds.isEmpty()) inAppsSubject.onNext(emptySet())
            else tryAndLogExceptions {
                PurchasingService.getProductData(inAppIds.toSet())
            }
        }
    }

    override fun buy(
        targetActivity: Activity,
        billingSku: String,
        productId: Long
    ) {
        // Example: if the yearly product's id equals billingSku and its trialPeriod is 7, this
        // stores 7. A trialPeriod of 0 is stored as null.
        pendingBuyTrialDays = listOfNotNull(
            subscriptionsLiveData.value?.monthly,
            subscriptionsLiveData.value?.yearly
        ).firstOrNull {
            it.id == billingSku
        }?.trialPeriod?.takeIf { it > 0 }
        Thread {
            try {
                // The purchase call runs on a new thread. A thrown exception goes to
                // purchaseSubject as an error, which ends that Rx stream for its subscribers.
                PurchasingService.purchase(billingSku)
            } catch (e: Exception) {
                purchaseSubject.onError(e)
            }
        }.start()
    }

    override fun acknowledgePurchase(receiptData: ReceiptData) {
        tryAndLogExceptions {
            // purchaseToken holds the Amazon receiptId (see toReceiptData), which is the id
            // fulfillment is reported against.
            PurchasingService.notifyFulfillment(receiptData.purchaseToken, FulfillmentResult.FULFILLED)
        }
    }

    override fun requestPurchases() {
        tryAndLogExceptions {
            // true asks Amazon for the full purchase history, not just changes since the last
            // call.
            PurchasingService.getPurchaseUpdates(true)
        }
    }

    override fun onProductDataResponse(productDataResponse: ProductDataResponse?) {
        var monthly: BillingProduct? = null
        var yearly: BillingProduct? = null
        val others = mutableSetOf<BillingProduct>()
        // A null response or null product map leaves monthly, yearly and others empty, and those
        // empty values are still published below.
        productDataResponse?.productData?.let { products ->
            products.values.map { it.toBillingProduct() }.forEach { p ->
                when (p.id) {
                    Branded.monthlySubscriptionId -> monthly = p
                    Branded.yearlySubscriptionId -> yearly = p
                    else -> others.add(p)
                }
            }
        }
        subscriptionsLiveData.postValue(SubscriptionsBillingProducts(monthly, yearly))
        // The cache is only appended to, so a repeated response adds the same products again.
        // priceFor returns the first match.
        inAppsCache.addAll(others)
        inAppsSubject.onNext(others)
    }

    override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
        val userData = purchaseResponse?.userData
        val receipt = purchaseResponse?.receipt
        val status = purchaseResponse?.requestStatus
        // ALREADY_PURCHASED counts as success, so buying an owned SKU still yields receipt data.
        val success = status == PurchaseResponse.RequestStatus.SUCCESSFUL ||
                      status == PurchaseResponse.RequestStatus.ALREADY_PURCHASED
        val trialDays = pendingBuyTrialDays
        // Cleared before the outcome is checked, so a failed purchase does not carry its trial
        // over to the next buy.
        pendingBuyTrialDays = null
        if (userData != null && success) {
            if (receipt?.productType == ProductType.SUBSCRIPTION && trialDays != null) {
                // Example: a purchase date of T ms with 7 trial days saves T + 604800000 ms.
                NotificationFilterManager.saveTrialEndMs(
                    receipt.purchaseDate.time + TimeUnit.DAYS.toMillis(trialDays.toLong())
                )
            }
            val data =
                if (receipt == null) BillingApi.qaReceiptDataToResend
                else receipt.toReceiptData(userData, purchaseResponse?.requestId)
            purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.SUCCESS, data))
            return
        }
        purchaseSubject.onNext(PurchaseResult(PurchaseResult.Type.FAILED))
    }

    override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?) {
        purchaseUpdatesResponse?.let { updates ->
            updates.userData?.let { userData ->
                subscriptionPurchasesSubject.onNext(
                    updates.receipts
                        ?.filter { it.productType == ProductType.SUBSCRIPTION }
                        ?.filter {
                            // Keeps receipts with no cancel date or with a cancel date still in
                            // the future. A receipt cancelled yesterday is dropped.
                            it.cancelDate?.before(Date()) != true
                        }
                        ?.sortedByDescending { it.purchaseDate }
                        ?.map { it.toReceiptData(userData, updates.requestId) }
                        ?.let { Result.success(it) }
                        ?: Result.failure(NullPointerException("No purchaseUpdatesResponse received"))
                )
                // Consumables are not filtered by cancel date.
                inAppPurchasesSubject.onNext(
                    updates.receipts
                        ?.filter { it.productType == ProductType.CONSUMABLE }
                        ?.sortedByDescending { it.purchaseDate }
                        ?.map { it.toReceiptData(userData, updates.requestId) }
                        ?.let { Result.success(it) }
                        ?: Result.failure(NullPointerException("No purchaseUpdatesResponse received"))
                )
            }
        }
    }

    override fun onUserDataResponse(userDataResponse: UserDataResponse?) {
        // Known marketplaces map to their currency code, and the euro markets all map to EUR. An
        // unknown code is passed through unchanged, and a missing one gives null.
        currencyCode = when (userDataResponse?.userData?.marketplace) {
            "AU" -> "AUD"
            "BR" -> "BRL"
            "CA" -> "CAD"
            "DE" -> "EUR"
            "ES" -> "EUR"
            "FR" -> "EUR"
            "GB" -> "GBP"
            "IN" -> "INR"
            "IT" -> "EUR"
            "JP" -> "JPY"
            "MX" -> "MXN"
            "US" -> "USD"
            else -> userDataResponse?.userData?.marketplace
        }
    }

    /**
     * Any exception is swallowed. The caller gets no result and no error.
     */
    private fun tryAndLogExceptions(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (e.javaClass.simpleName !in sentErrors) {
                sentErrors.add(e.javaClass.simpleName)
                AnalyticsClient.logException(e)
            }
        }
    }

    private fun Product.toBillingProduct(): BillingProduct {
        val decimalPrice = try {
            // Example: "$4.99" becomes "4.99", which parses to 4.99 under an English default
            // locale. If parsing throws, 0.0 is used.
            val rawPrice = price.replace(Regex("([^0-9.,])"), "")         // Remove all except numbers, commas, periods
            NumberFormat.getInstance(Locale.getDefault()).parse(rawPrice)?.toDouble()
        } catch (e: Exception) {
            if (e.javaClass.simpleName !in sentErrors) {
                sentErrors.add(e.javaClass.simpleName)
                AnalyticsClient.logException(e)
            }
            0.0
        }
        // Amazon's trial term is mapped to days. A null or unrecognised term gives 0.
        val trialPeriod = when (runCatching { freeTrialPeriod?.lowercase(Locale.ROOT) }.getOrNull()) { // If this causes any trouble it's fine, just set to 0
            "weekly" -> 7
            "biweekly" -> 14
            "monthly" -> 30
            "bimonthly" -> 60
            "quarterly" -> 90
            else -> 0
        }
        return BillingProduct(
            id = sku,
            price = price,
            decimalPrice = decimalPrice,
            title = title,
            description = description,
            currencyCode = currencyCode,
            trialPeriod = trialPeriod
        )
    }

    /**
     * A null requestId becomes the text "null". autoRenewing is set only for subscriptions, as the
     * opposite of isCanceled.
     */
    private fun Receipt.toReceiptData(userData: UserData, requestId: RequestId?) =
        ReceiptData(
            packageName = Branded.appId,
            productId = sku,
            purchaseTime = purchaseDate.time,
            purchaseToken = receiptId,
            autoRenewing = if (productType == ProductType.SUBSCRIPTION) !isCanceled else null,
            userId = userData.userId,
            marketplace = userData.marketplace,
            requestId = requestId.toString()
        )

    companion object {
        // Lives in the companion, so the cache is shared by all instances and read by priceFor
        // without one.
        private val inAppsCache = mutableListOf<BillingProduct>()

        fun priceFor(inAppSku: String): String? = inAppsCache.firstOrNull { it.id == inAppSku }?.price
    }
}
