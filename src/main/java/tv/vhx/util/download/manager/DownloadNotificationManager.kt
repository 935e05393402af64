/*
 * Posts and cancels download notifications under one tag and one channel. Per-video notifications
 * use the hash of the item id as their id. The low-storage one uses the fixed id -1, so repeated
 * warnings replace each other.
 */
package tv.vhx.util.download.manager

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import tv.vhx.R
import tv.vhx.VHXApplication

/** The downloads' system notifications: one per video (keyed by its id), and one for low storage. */
class DownloadNotificationManager {
    private val manager get() = VHXApplication.context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    /**
     * The id is itemId.hashCode() under the shared tag, so two item ids with equal hashes map to
     * the same notification.
     */
    fun cancelNotification(itemId: String) = manager.cancel(TAG, itemId.hashCode())

    fun lowStorageNotification() {
        // From API 26, a notification needs a channel, so the channel is created on each call.
        // Creating an existing channel again is allowed.
        if (Build.VERSION.SDK_INT >= 26) manager.createNotificationChannel(NotificationChannel(CHANNEL, VHXApplication.getString(R.string.library_offline_downloads_channel), NotificationManager.IMPORTANCE_LOW))
        manager.notify(TAG, LOW_STORAGE_ID, NotificationCompat.Builder(VHXApplication.context, CHANNEL)
                .setSmallIcon(R.drawable.ic_detail_download)
                .setContentText(VHXApplication.getString(R.string.library_offline_download_no_space_message_error))
                .build())
    }

    private companion object {
        const val TAG = "downloads"
        const val CHANNEL = "downloads"
        const val LOW_STORAGE_ID = -1
    }
}
