package tv.vhx.settings

import android.app.Activity
import tv.vhx.VHXApplication
import tv.vhx.api.client.VimeoOTTApiClient

/** Once the server has deleted the account: drops its downloads, signs out and starts the app anew. */
suspend fun performAccountDeletion(activity: Activity) {
    VimeoOTTApiClient.clearOfflineContent()
    VHXApplication.signOut()
    VHXApplication.restart(activity)
}
