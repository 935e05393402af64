package tv.vhx.api.subscription

import android.os.Handler
import android.os.Looper
import tv.vhx.VHXApplication
import tv.vhx.api.models.subscription.SubscriptionUser

/**
 * Polls the magic link's status URL until the user has followed the link: then stores the token and tells
 * [callback] true. [cancel] stops polling and then runs its completion.
 */
class AuthenticationStatusThread(
    private val manager: SubscriptionManager,
    private val user: SubscriptionUser,
    private val statusURI: String?,
    private val callback: (Boolean) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    @Volatile
    private var cancelled = false

    fun start() = handler.post(::check)

    private fun check() {
        if (cancelled) return
        manager.checkAuthenticationStatus(user, statusURI.orEmpty()) { result ->
            if (cancelled) return@checkAuthenticationStatus
            val token = (result as? SubscriptionClient.RequestResult.Success)?.value
            if (token != null) {
                VHXApplication.preferences.privateOAuthToken = token
                VHXApplication.preferences.userId = token.userId ?: VHXApplication.preferences.pendingUserId
                callback(true)
            } else {
                handler.postDelayed(::check, POLL_INTERVAL_MILLIS)
            }
        }
    }

    fun cancel(onCancelled: () -> Unit) {
        cancelled = true
        handler.removeCallbacksAndMessages(null)
        onCancelled()
    }

    companion object {
        const val POLL_INTERVAL_MILLIS = 2_000L
    }
}
