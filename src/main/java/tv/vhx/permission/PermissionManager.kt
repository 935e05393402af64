package tv.vhx.permission

import tv.vhx.VHXApplication
import tv.vhx.controllers.UserController

/** Whether the viewer may watch the site's subscription content: signed in and subscribed. */
object PermissionManager {

    fun hasPermission(): Boolean = VHXApplication.preferences.isLoggedIn && UserController.isSubscriber
}
