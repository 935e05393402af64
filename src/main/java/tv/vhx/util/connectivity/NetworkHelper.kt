/*
 * Answers, through the deprecated NetworkInfo API, whether an active network is connected. No
 * context or no ConnectivityManager gives false.
 */
package tv.vhx.util.connectivity

import android.content.Context
import android.net.ConnectivityManager

object NetworkHelper {

    /** Whether the device has a connected network. */
    fun isNetworkAvailable(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        @Suppress("DEPRECATION")
        return manager.activeNetworkInfo?.isConnected == true
    }
}
