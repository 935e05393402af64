package tv.vhx.controllers.access

import io.reactivex.Single
import tv.vhx.api.client.VimeoOTTApiClient

/** The gate a denied action leads to: sign in, or subscribe (to [plan], the site's first plan, when it has one). */
sealed class GateAction {
    object SignIn : GateAction()
    class Subscribe(val plan: String?) : GateAction()

    class Factory(private val siteApiClient: VimeoOTTApiClient.SiteApiClient) {
        fun from(accessDenied: AccessResult.AccessDenied): Single<GateAction> = when (accessDenied) {
            AccessResult.AccessDenied.NotAuthenticated -> Single.just(SignIn)
            AccessResult.AccessDenied.NotAllowed ->
                siteApiClient.subscriptions().map<GateAction> { Subscribe(it.items.firstOrNull()?.title) }.onErrorReturnItem(Subscribe(null))
        }
    }
}
