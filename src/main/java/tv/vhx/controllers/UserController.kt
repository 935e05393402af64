package tv.vhx.controllers

import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient.AccountApiClient
import tv.vhx.api.client.VimeoOTTApiClient.UserApiClient
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.lists.mylist.MyListManager
import tv.vhx.tvod.PurchasesManager
import tv.vhx.util.Branded
import tv.vhx.watching.ResumeManager

/**
 * The signed-in user (preferences.userId) on the brand's site: their API client and list managers,
 * or null while no one is signed in.
 */
object UserController {

    private val userApiClient: UserApiClient?
        get() = VHXApplication.preferences.userId?.takeIf { it.isNotEmpty() }?.let { BrandInteractor.siteApiClient.user(it) }

    val myListManager: MyListManager? get() = userApiClient?.myListManager

    val resumeManager: ResumeManager? get() = userApiClient?.resumeManager

    val purchasesManager: PurchasesManager? get() = userApiClient?.purchasesManager

    /** The user's products, as the server last reported them, include the brand's subscription. */
    val isSubscriber: Boolean get() = AccessApiClient.unlockedProductIdsLiveData.value.orEmpty().contains(Branded.productId)

    fun <T> withUserApiClient(block: UserApiClient.() -> T): T? = userApiClient?.block()

    suspend fun <T> withUserApiClientAsync(block: suspend UserApiClient.() -> T): T? = userApiClient?.block()

    fun <T> withMyListManager(block: (MyListManager) -> T): T? = myListManager?.let(block)

    fun <T> withResumeManager(block: (ResumeManager) -> T): T? = resumeManager?.let(block)

    fun <T> withAccountApiClient(block: (AccountApiClient) -> T): T? = userApiClient?.accountApi?.let(block)
}
