/*
 * Binds to the Play Store in-app billing service and uses it to load subscription details, owned
 * subscription purchases and purchase outcomes, posting each as Completed or Failed into the
 * inherited LiveData fields. onResume binds once, guarded by startedInAppService. When the
 * connection arrives, the subscription and purchase queries run on a background thread for up to
 * five attempts, then any activity result that came in before the service existed is replayed. buy
 * launches the Play purchase flow with request code 1001, and its outcome returns through
 * onActivityResult. A disconnect or giving up clears the service and the flag, so the next
 * onResume binds again.
 */
package tv.vhx.inapp

import android.app.Activity
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder

import androidx.fragment.app.FragmentActivity

import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson

import java.lang.ref.WeakReference
import java.util.UUID

import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.extension.flattenMap
import tv.vhx.util.Branded

class GoogleSubscriptionHandler(targetActivity: FragmentActivity) : SubscriptionHandler(WeakReference(targetActivity)), ServiceConnection {

    private var service : IInAppBillingService? = null
    /**
     * Holds an activity result that arrived while service was null, so the retry block can replay
     * it once the connection exists.
     */
    private var currentInAppActivityResult : InAppActivityResult? = null

    /**
     * Read by the retry thread before every attempt and written from the connection callbacks, so
     * writes must be visible across threads.
     */
    @Volatile
    private var startedInAppService = false

    override fun onResume() {
        startInAppService()
    }

    override fun onDestroy() {
        try {
            // unbindService throws when this connection is not bound, for example after the retry
            // block already unbound it, so the error is only printed.
            targetActivityRef.get()?.unbindService(this)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    // Service Connection
    //------------------------------------------------------------------------------------------------------------------------------------------
    override fun onServiceDisconnected(name: ComponentName) {
        // Clearing the flag lets the next startInAppService call bind again instead of being
        // skipped.
        service = null
        startedInAppService = false
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
        this.service = IInAppBillingService.Stub.asInterface(service)

        // The billing calls are blocking binder calls, so they run on the retry thread rather than
        // the connection callback. If every attempt fails, Failed is posted only into LiveData
        // that still has no value, so earlier results are kept.
        retryOnException(maxRetries = 5,
            block = {
                requestSubscriptions()
                requestPurchases()
                currentInAppActivityResult?.let {
                    // service is non-null now, so this call takes the else branch instead of
                    // storing the result and rebinding again.
                    onActivityResult(it.requestCode, it.resultCode, it.data)
                    currentInAppActivityResult = null
                }
            },
            afterMaximumTries = {
                AnalyticsClient.logException(SubscriptionsFetchFailedException())

                if (subscriptionsLiveData.value == null)
                    subscriptionsLiveData.postValue(RequestResult.Failed())
                if (purchasesLiveData.value == null)
                    purchasesLiveData.postValue(RequestResult.Failed())

                try {
                    // Unbinding and clearing the flag after the last attempt means a later
                    // onResume starts a fresh binding.
                    targetActivityRef.get()?.unbindService(this)
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }

                this.service = null
                startedInAppService = false
            }
        )
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    // Active Requests
    //------------------------------------------------------------------------------------------------------------------------------------------
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Without a service, the result is kept and a bind is started; onServiceConnected replays
        // it later.
        if (service == null) {
            currentInAppActivityResult = InAppActivityResult(requestCode, resultCode, data)
            startInAppService()
        }
        else {
            // 1001 is the request code that buy passes to startIntentSenderForResult; other codes
            // are ignored.
            if (requestCode == 1001) {
                try {
                    when (resultCode) {
                        Activity.RESULT_OK -> purchaseResultLiveData.postValue(RequestResult.Completed(true))
                        Activity.RESULT_CANCELED -> purchaseResultLiveData.postValue(RequestResult.Completed(false))
                        else -> purchaseResultLiveData.postValue(RequestResult.Failed())
                    }
                }
                catch (e: Exception) {
                    AnalyticsClient.logException(e)
                    purchaseResultLiveData.postValue(RequestResult.Failed())
                }
            }
        }
    }

    override fun requestPurchases() {
        // The local copy keeps the call on one instance even if onServiceDisconnected nulls the
        // field meanwhile.
        val service = service ?: return
        val owned = service.getPurchases(3, Branded.appPackage, "subs", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST")

        // A missing data list posts Failed. Otherwise each JSON entry is parsed and sorted with
        // PurchaseData.compareTo, which puts auto-renewing purchases first.
        when (owned) {
            null -> purchasesLiveData.postValue(RequestResult.Failed())
            else -> purchasesLiveData.postValue(
                    RequestResult.Completed(
                    owned.map { data -> Gson().fromJson(data, PurchaseData::class.java) }.sorted()
                ))
        }
    }

    override fun buy(targetActivity: Activity, itemId: String) {
        // getBuyIntent is a blocking binder call, so it runs on a new thread and reports failures
        // through purchaseResultLiveData.
        Thread {
            try {
                val developerPayload = UUID.randomUUID().toString()
                // With no bound service, the bundle and intent are both null, so the else branch
                // posts Failed.
                val buyIntentBundle = service?.getBuyIntent(3, Branded.appPackage, itemId, "subs", developerPayload)
                val buyIntent = buyIntentBundle?.getParcelable<PendingIntent>("BUY_INTENT")

                if (buyIntent != null)
                    // The result arrives in onActivityResult under request code 1001.
                    targetActivity.startIntentSenderForResult(buyIntent.intentSender, 1001, Intent(), 0, 0, 0)
                else {
                    AnalyticsClient.logException(Exception("Buy intent not a available"))
                    purchaseResultLiveData.postValue(RequestResult.Failed())
                }
            }
            catch (e: Exception) {
                AnalyticsClient.logException(e)
                purchaseResultLiveData.postValue(RequestResult.Failed())
            }
        }.start()
    }

    //------------------------------------------------------------------------------------------------------------------------------------------
    // Helpers
    //------------------------------------------------------------------------------------------------------------------------------------------
    private fun startInAppService() {
        // The flag is set whatever bindService does, so repeated onResume calls never bind twice
        // until a disconnect or a give-up clears it.
        if (!startedInAppService) {
            // The package is set so the bind intent is explicit and targets only the Play Store
            // app.
            val service = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
            targetActivityRef.get()?.bindService(service, this, Context.BIND_AUTO_CREATE)
            startedInAppService = true
        }
    }

    private fun requestSubscriptions() {
        val details = service?.getSkuDetails(3, Branded.appPackage, "subs", Bundle().apply {
                            putStringArrayList("ITEM_ID_LIST", ArrayList(Branded.subscriptionIds))
                        })

        // Null details, meaning no service, give a null code and fall to the else branch, where a
        // null code is formatted into the log message.
        when (details?.getInt("RESPONSE_CODE")) {
            0 -> {
                val data = details?.getStringArrayList("DETAILS_LIST") ?: emptyList()
                // Each DETAILS_LIST entry is parsed into a Subscription with Gson.
                val subscriptions = data.flattenMap { json: String -> Gson().fromJson(json, Subscription::class.java) }

                // The trial periods of the monthly and yearly ids are copied into Branded; an id
                // that is absent leaves its old value unchanged.
                subscriptions.find { it.id == Branded.monthlySubscriptionId }?.let {
                    Branded.svodMonthlyFreeTrialLength = it.trialPeriod
                }
                subscriptions.find { it.id == Branded.yearlySubscriptionId }?.let {
                    Branded.svodYearlyFreeTrialLength = it.trialPeriod
                }

                subscriptionsLiveData.postValue(RequestResult.Completed(subscriptions))
            }
            else -> {
                AnalyticsClient.logException(Exception(String.format("Purchase failed with response code: %d", details?.getInt("RESPONSE_CODE"))))
                subscriptionsLiveData.postValue(RequestResult.Failed())
            }
        }
    }

    // Runs block on a background thread, retrying on failure; gives up after maxRetries attempts
    private fun retryOnException(maxRetries: Int = 5, block: () -> Unit, afterMaximumTries: () -> Unit) {
        Thread {
            repeat(maxRetries) {
                // Checked before each attempt, so a disconnect or an earlier give-up ends the loop
                // without calling afterMaximumTries.
                if (!startedInAppService) return@Thread
                try {
                    block()
                    // The first attempt that does not throw ends the thread, so afterMaximumTries
                    // runs only when all maxRetries attempts threw.
                    return@Thread
                }
                catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            afterMaximumTries()
        }.start()
    }

    /**
     * Logged to analytics when the billing queries give up after every retry.
     */
    class SubscriptionsFetchFailedException : Exception()
}
