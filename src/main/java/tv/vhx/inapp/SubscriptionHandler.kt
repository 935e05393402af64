/*
 * Runs a store's subscription and purchase flow for one host activity, with store answers passed
 * through three live data values in the companion that every handler instance shares. A null value
 * means no answer yet, and observers skip it. buy(itemId, listener) clears the purchase result and
 * waits for the next one. It then starts the subclass's buy. After a paid result it clears the
 * purchases, waits for them and starts requestPurchases on a new thread. The purchase with the
 * matching product id goes to the listener.
 */
package tv.vhx.inapp

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.lang.ref.WeakReference

/**
 * A store's subscriptions and purchases for the activity that hosts the subscription flow. Store answers arrive
 * through the shared live data; [buy] turns them into [PaymentListener] calls.
 */
abstract class SubscriptionHandler(val targetActivityRef: WeakReference<FragmentActivity>) {

    /**
     * Completed carries the store's answer and Failed carries none.
     */
    sealed class RequestResult<T> {
        class Completed<T>(val value: T) : RequestResult<T>()
        class Failed<T> : RequestResult<T>()
    }

    val lifecycleOwner: LifecycleOwner get() = targetActivityRef.get() as LifecycleOwner

    init {
        // A new host asks the store again; answers kept from an earlier host are dropped.
        subscriptionsLiveData.value = null
        purchasesLiveData.value = null
        purchaseResultLiveData.value = null
    }

    open fun onResume() {}

    open fun onDestroy() {}

    open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    abstract fun requestPurchases()

    abstract fun buy(targetActivity: Activity, itemId: String)

    /** Buys [itemId]; a completed payment reports the store's purchase of it. */
    fun buy(itemId: String, paymentListener: PaymentListener) {
        // With the activity gone there is nothing to observe with or buy from, so the listener
        // hears failure at once.
        val activity = targetActivityRef.get() ?: return paymentListener.paymentFailed()
        // Live data hands its current value to a new observer, so a result left from an earlier
        // purchase would reach this listener without this clear.
        purchaseResultLiveData.value = null
        observeOnce(purchaseResultLiveData, activity) { result ->
            when {
                // Completed(true) is a payment, Completed(false) is a cancel, and Failed is a
                // failure.
                result is RequestResult.Completed && result.value -> {
                    // Cleared so the list this listener gets is the one fetched after this
                    // payment, not an older one.
                    purchasesLiveData.value = null
                    observePurchasesOnce(activity) { purchases ->
                        val purchase = (purchases as? RequestResult.Completed)?.value?.firstOrNull { it.productId == itemId }
                        if (purchase != null) paymentListener.paymentSuccessful(purchase) else paymentListener.paymentFailed()
                    }
                    // The observer is already registered, so the answer is not missed.
                    Thread { requestPurchases() }.start()
                }
                result is RequestResult.Completed -> paymentListener.paymentCanceled()
                else -> paymentListener.paymentFailed()
            }
        }
        // Started only after the observer is registered, so a result set straight away is still
        // caught.
        buy(activity, itemId)
    }

    companion object {
        val subscriptionsLiveData = MutableLiveData<RequestResult<List<Subscription>>?>()
        val purchasesLiveData = MutableLiveData<RequestResult<List<PurchaseData>>?>()
        val purchaseResultLiveData = MutableLiveData<RequestResult<Boolean>?>()

        fun observeSubscriptionsOnce(owner: LifecycleOwner, observer: (RequestResult<List<Subscription>>) -> Unit) =
            observeOnce(subscriptionsLiveData, owner, observer)

        fun observePurchasesOnce(owner: LifecycleOwner, observer: (RequestResult<List<PurchaseData>>) -> Unit) =
            observeOnce(purchasesLiveData, owner, observer)

        /**
         * Removes itself at the first non-null value, so the observer runs at most once per call.
         */
        private fun <T> observeOnce(data: LiveData<T?>, owner: LifecycleOwner, observer: (T) -> Unit) {
            data.observe(owner, object : Observer<T?> {
                override fun onChanged(value: T?) {
                    if (value == null) return
                    data.removeObserver(this)
                    observer(value)
                }
            })
        }
    }
}
