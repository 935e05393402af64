/*
 * Turns a store request result for purchases into a nullable list: a completed request passes its
 * list on and a failed one passes null, so receivers treat null as failure.
 */
package tv.vhx.ui.subscription

import tv.vhx.inapp.PurchaseData
import tv.vhx.inapp.SubscriptionHandler

internal class PurchasesCallback(
    val callback: (result: List<PurchaseData>?) -> Unit
) : (SubscriptionHandler.RequestResult<List<PurchaseData>>) -> Unit {
    override fun invoke(result: SubscriptionHandler.RequestResult<List<PurchaseData>>) {
        when (result) {
            is SubscriptionHandler.RequestResult.Completed -> callback.invoke(result.value)
            is SubscriptionHandler.RequestResult.Failed -> callback.invoke(null)
        }
    }
}
