// Stands in for Google Play's billing service (In-app Billing v3) on this machine: it offers the brand's subscriptions
// and owns no purchase; a purchase is unpaid (no buy intent) until a test's own pay() call pays for it.
package tv.vhx

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.android.vending.billing.IInAppBillingService
import com.google.gson.Gson
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.inapp.PurchaseData

object PlayBillingStandIn : IInAppBillingService.Stub() {

    private val paid = mutableMapOf<String, PurchaseData>()

    /** Play's billing service answers the app's bind from now on, with nothing paid. */
    fun install() {
        paid.clear()
        val intent = Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending")
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
            intent, ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService"), this)
    }

    /** The user pays for [sku] in the store: Play owns a purchase of it, and the API server hears the receipt was paid. */
    fun pay(sku: String, purchaseToken: String) {
        val packageName = RuntimeEnvironment.getApplication().packageName
        paid[sku] = PurchaseData(packageName, sku, System.currentTimeMillis(), 0, "", purchaseToken, true, null, null)
        TestVHXApplication.server!!.markPurchasePaid(purchaseToken)
    }

    override fun getSkuDetails(apiVersion: Int, packageName: String, type: String, skusBundle: Bundle): Bundle = Bundle().apply {
        val details = skusBundle.getStringArrayList("ITEM_ID_LIST").orEmpty().map { sku ->
            Gson().toJson(mapOf("productId" to sku, "price" to if (sku.endsWith("yearly")) "$49.99" else "$4.99", "title" to sku,
                "description" to sku, "price_currency_code" to "USD", "trial_period" to 0, "price_amount_micros" to 4_990_000))
        }
        putInt("RESPONSE_CODE", 0)
        putStringArrayList("DETAILS_LIST", ArrayList(details))
    }

    override fun getBuyIntent(apiVersion: Int, packageName: String, sku: String, type: String, developerPayload: String?): Bundle = Bundle().apply {
        if (sku !in paid) return@apply putInt("RESPONSE_CODE", 6)
        val context = RuntimeEnvironment.getApplication()
        putInt("RESPONSE_CODE", 0)
        putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE))
    }

    override fun getPurchases(apiVersion: Int, packageName: String, type: String, continuationToken: String?): Bundle = Bundle().apply {
        putInt("RESPONSE_CODE", 0)
        putStringArrayList("INAPP_PURCHASE_DATA_LIST", ArrayList(paid.values.map { it.toJsonFormat() }))
    }
}
