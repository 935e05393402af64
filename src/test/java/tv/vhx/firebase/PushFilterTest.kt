/*
 * Feeds three pushed messages, each with a JSON filters string, into VHXFirebaseMessagingService
 * after storing one subscription purchase for product 72. The test then reads which notifications
 * the shadow NotificationManager holds. The purchase save and each push run on their own thread,
 * which is joined before going on, so every call has finished before the next starts and before
 * the assertion. Only the message filtered on product 72, with an android platform filter, is
 * expected to show; the product 73 message and the no_product message are not.
 */
package tv.vhx.firebase

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tv.vhx.VHXApplication
import tv.vhx.api.models.product.PurchaseInfo
import tv.vhx.api.models.purchase.Purchase

/** A pushed message is shown only when its filters match the viewer (here: the products they own). */
@RunWith(RobolectricTestRunner::class)
class PushFilterTest {

    @Test
    fun showsOnlyMessagesWhoseFiltersMatch() {
        // create() runs the service's onCreate before any message is delivered.
        val service = Robolectric.buildService(VHXFirebaseMessagingService::class.java).create().get()
        // Messages arrive off the main thread, where the filters may read the databases.
        fun push(title: String, filters: String) = Thread {
            service.onMessageReceived(RemoteMessage(Bundle().apply { putString("title", title); putString("filters", filters) }))
        }.apply { start(); join() }

        Thread { VHXApplication.database.purchases().save(listOf(Purchase(72, "All Access", purchaseType = PurchaseInfo.PurchaseType.SUBSCRIPTION))) }
            .apply { start(); join() }

        push("Rent Northern Lights", """{"product": {"id": 73}}""")
        push("New for All Access", """{"product": {"id": 72}, "platform": {"platform": "android"}}""")
        push("Come back", """{"no_product": {}}""")

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Titles are taken from EXTRA_TITLE of every notification the shadow manager holds.
        val shown = shadowOf(manager).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }
        assertEquals(listOf("New for All Access"), shown)
    }
}
