package tv.vhx.support

import android.content.Context
import tv.vhx.VHXApplication

/** The help centre: support is reached by e-mail in this build. */
object ZendeskHelper {
    fun openZendeskActivity(context: Context) = VHXApplication.openZendeskActivityOrEmail(context)
}
