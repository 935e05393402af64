/*
 * Maps an issued OAuth token to the owner's subscriber check: it first posts a runnable to the
 * owner's view, then returns the subscription manager's isSubscriber Single.
 */
package tv.vhx.ui.subscription

import io.reactivex.Single
import io.reactivex.functions.Function
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.api.subscription.SubscriptionManager

internal class ActivationVerifier(internal val owner: SubscriptionStep.TvSignIn) : Function<OAuthToken, Single<SubscriptionManager.SubscriptionStatusResult>> {

    override fun apply(authToken: OAuthToken): Single<SubscriptionManager.SubscriptionStatusResult> {
        owner.view?.post(ActivationVerifiedRunnable(this))

        return owner.subscriptionManager.isSubscriber
    }

}
