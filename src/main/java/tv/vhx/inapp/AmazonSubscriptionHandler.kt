/*
 * Connects Amazon in-app purchasing to the shared subscription LiveData in SubscriptionHandler.
 * One lazily created PurchasingListener turns product, purchase and receipt responses into
 * RequestResult values. It posts Failed when a response lacks its data. Requests made in onResume,
 * requestPurchases and buy are answered asynchronously through that listener. Prices for the
 * monthly and yearly ids are cached in companion fields shared by all instances.
 */
package tv.vhx.inapp

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.model.FulfillmentResult
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.UserDataResponse
import java.lang.ref.WeakReference
import tv.vhx.util.Branded

class AmazonSubscriptionHandler(targetActivity: FragmentActivity): SubscriptionHandler(WeakReference(targetActivity)) {

    companion object {
        /**
         * Both stay null until a product data response containing the matching sku arrives.
         */
        var monthlyPrice: String? = null
        var yearlyPrice: String? = null

        /**
         * Marks the receipt named by purchaseToken as fulfilled.
         */
        fun notifyFulfillment(purchaseData: PurchaseData) {
            PurchasingService.notifyFulfillment(purchaseData.purchaseToken, FulfillmentResult.FULFILLED)
        }

        /**
         * One instance serves every handler. Results go out through postValue, so observers
         * receive them on the main thread whatever thread the callback runs on.
         */
        val amazonPurchasingListener: PurchasingListener by lazy {
            object : PurchasingListener {

                override fun onUserDataResponse(userDataResponse: UserDataResponse?) {}

                override fun onProductDataResponse(productDataResponse: ProductDataResponse?) {
                    // The map caches prices as a side effect while building Subscription items. A
                    // missing response or product map gives null and posts Failed, while an empty
                    // map posts Completed with an empty list.
                    val subscriptions = productDataResponse?.productData?.values?.map {
                        if (it.sku == Branded.monthlySubscriptionId) {
                            monthlyPrice = it.price
                        } else if (it.sku == Branded.yearlySubscriptionId) {
                            yearlyPrice = it.price
                        }
                        Subscription(it.sku, it.price, it.title, it.description, null, -1)
                    }
                    if (subscriptions == null) {
                        SubscriptionHandler.subscriptionsLiveData.postValue(SubscriptionHandler.RequestResult.Failed())
                    } else {
                        SubscriptionHandler.subscriptionsLiveData.postValue(SubscriptionHandler.RequestResult.Completed(subscriptions))
                    }
                }

                override fun onPurchaseResponse(purchaseResponse: PurchaseResponse?) {
                    try {
                        // SUCCESSFUL and ALREADY_PURCHASED both count as success. Any other
                        // status, or a null response, posts Completed(false) rather than Failed.
                        val successfulSubscriptionPurchase =
                                (purchaseResponse?.requestStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) ||
                                (purchaseResponse?.requestStatus == PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
                        SubscriptionHandler.purchaseResultLiveData.postValue(SubscriptionHandler.RequestResult.Completed(successfulSubscriptionPurchase))
                    } catch (exception: Exception) {
                        SubscriptionHandler.purchaseResultLiveData.postValue(SubscriptionHandler.RequestResult.Failed())
                    }
                }

                override fun onPurchaseUpdatesResponse(purchaseUpdatesResponse: PurchaseUpdatesResponse?) {
                    // A null response or missing user data posts nothing, so purchasesLiveData
                    // observers keep their previous value.
                    if (purchaseUpdatesResponse == null) {
                        return
                    }
                    val user = purchaseUpdatesResponse.userData ?: return
                    // Keeps only subscription receipts with the newest purchaseDate first. For
                    // example, receipts dated day 3, 1 and 2 come out as 3, 2, 1.
                    val purchases = purchaseUpdatesResponse.receipts
                            ?.filter { it.productType == ProductType.SUBSCRIPTION }
                            ?.sortedByDescending { it.purchaseDate }
                            ?.map { it.toPurchaseData(user) }
                    if (purchases == null) {
                        SubscriptionHandler.purchasesLiveData.postValue(SubscriptionHandler.RequestResult.Failed())
                    } else {
                        SubscriptionHandler.purchasesLiveData.postValue(SubscriptionHandler.RequestResult.Completed(purchases))
                    }
                }
            }
        }
    }

    override fun onResume() {
        // With no subscription ids configured, nothing is requested. Otherwise user data, purchase
        // updates and product data are each answered later in the listener.
        if (Branded.subscriptionIds.isNotEmpty()) {
            PurchasingService.getUserData()
            // Passing true asks for the full receipt history rather than only the changes since
            // the last call.
            PurchasingService.getPurchaseUpdates(true)
            PurchasingService.getProductData(Branded.subscriptionIds)
        }
    }

    override fun requestPurchases() {
        PurchasingService.getPurchaseUpdates(true)
    }

    override fun buy(targetActivity: Activity, itemId: String) {
        // The purchase call runs on a new thread and buy returns at once; the outcome arrives in
        // onPurchaseResponse.
        val buy = Runnable { PurchasingService.purchase(itemId) }
        val buyThread = Thread(buy)
        buyThread.start()
    }
}
