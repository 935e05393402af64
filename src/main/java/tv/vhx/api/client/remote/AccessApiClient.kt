package tv.vhx.api.client.remote

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.reactivex.Completable
import io.reactivex.Single
import tv.vhx.VHXApplication
import tv.vhx.api.RestClient
import tv.vhx.api.models.UserSubscriptionInfo
import tv.vhx.api.models.product.purchased.PurchasedProduct

/**
 * Whether a user is signed in, and the products they have unlocked (active subscriptions and
 * unexpired purchases, read from the server on each sign-in); both follow the stored OAuth token.
 */
object AccessApiClient {

    private val authenticated = MutableLiveData(false)
    private val unlockedProductIds = MutableLiveData<List<Long>>(emptyList())
    private var lastToken: String? = null

    val authenticatedLiveData: LiveData<Boolean> get() = authenticated.also { refresh() }

    val unlockedProductIdsLiveData: LiveData<List<Long>> get() = unlockedProductIds.also { refresh() }

    /** Signs the token out on the server; it can't be used afterwards. */
    fun revokeToken(token: String): Completable = RestClient.apiServices.revoke(token)

    /** Brings both values in line with the stored token: called when the token changes. */
    fun refresh() {
        val token = VHXApplication.preferences.privateOAuthToken?.accessToken
        if (token == lastToken) return
        lastToken = token
        set(authenticated, token != null)
        if (token == null) return set(unlockedProductIds, emptyList())
        val api = RestClient.apiServices
        api.me().flatMap { customer ->
            VHXApplication.preferences.userSubscriptionInfo = customer.subscriptions.orEmpty().firstOrNull { it.isActive }?.let { UserSubscriptionInfo(it.platform) }
            api.userProducts(customer.id, null, 1, 500).map { page ->
                customer.subscriptions.orEmpty().filter { it.isActive }.map { it.productId } +
                    page.items.filterIsInstance<PurchasedProduct>().filterNot { it.isPurchaseExpired }.map { it.id }
            }
        }.onErrorResumeNext { Single.just(emptyList()) }
            .subscribe { ids -> set(unlockedProductIds, ids.distinct()) }
    }

    private fun <T> set(data: MutableLiveData<T>, value: T) {
        if (Looper.myLooper() == Looper.getMainLooper()) data.value = value else Handler(Looper.getMainLooper()).post { data.value = value }
    }
}
