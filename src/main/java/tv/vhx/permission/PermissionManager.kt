package tv.vhx.permission

import android.content.Context
import android.os.Handler
import tv.vhx.VHXApplication
import tv.vhx.api.client.remote.AccessApiClient
import tv.vhx.api.models.Customer
import tv.vhx.api.subscription.SubscriptionManager
import tv.vhx.api.models.video.Video
import tv.vhx.controllers.UserController

/** Whether the viewer may watch the site's subscription content: signed in and subscribed. */
object PermissionManager {

    fun hasPermission(): Boolean = VHXApplication.preferences.isLoggedIn && UserController.isSubscriber

    /** Whether the viewer may watch [video]: free videos need no subscription. */
    fun hasPermission(video: Video?): Boolean = video?.isFree == true || hasPermission()

    /** Answers [onResult] with the viewer's permission on the main thread. */
    fun updatePermissionStatus(context: Context, onResult: (Boolean) -> Unit) {
        Handler(context.mainLooper).post { onResult(hasPermission()) }
    }

    /** Looks the signed-in user's customer up, then answers [onResult] with the viewer's permission. */
    fun updatePermissionStatus(subscriptionManager: SubscriptionManager, onResult: (Boolean) -> Unit) {
        subscriptionManager.isSubscriber { result ->
            // No customer record (404) is an answer too: the flow then registers the purchase.
            if (VHXApplication.preferences.customer == null && result is SubscriptionManager.Result.Completed) {
                VHXApplication.preferences.customer = Customer(email = VHXApplication.preferences.userEmail)
            }
            AccessApiClient.refresh()
            onResult(hasPermission())
        }
    }
}
