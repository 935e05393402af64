/*
 * Stores an issued activation token and its user id in app preferences, shaped as an RxJava
 * Consumer of OAuth tokens.
 */
package tv.vhx.ui.subscription

import io.reactivex.functions.Consumer
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

object SaveActivationToken : Consumer<OAuthToken> {

    override fun accept(authToken: OAuthToken) {
        VHXApplication.preferences.privateOAuthToken = authToken
        VHXApplication.preferences.userId = authToken.userId
    }

}
