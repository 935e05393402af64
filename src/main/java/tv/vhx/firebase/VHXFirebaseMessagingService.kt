/*
 * Turns pushed messages into system notifications, but only when NotificationFilterManager accepts
 * the message's data map. onMessageReceived checks the filter, then ensures the channel exists on
 * Android O and later, and then builds the notification. The notification's title and text come
 * from the message's notification part, falling back to the data keys.
 */
package tv.vhx.firebase

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import tv.vhx.R

/** Receives pushed messages and shows the ones whose filters match this viewer as notifications. */
class VHXFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // A filtered message stops here, before any channel or notification is made.
        if (!NotificationFilterManager.shouldShowNotification(data)) return
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.push_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        // Without a launch intent, the notification has no tap action.
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.app_icon)
            .setContentTitle(message.notification?.title ?: data["title"] ?: getString(R.string.app_name))
            .setContentText(message.notification?.body ?: data["body"])
            .setAutoCancel(true)
            .setContentIntent(launchIntent?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) })
            .build()
        // A repeated message id yields the same notification id, so it replaces the earlier
        // notification; without an id, the data map's text is hashed.
        manager.notify((message.messageId ?: data.toString()).hashCode(), notification)
    }

    private companion object {
        const val CHANNEL_ID = "push_messages"
    }
}
