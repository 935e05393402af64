/*
 * Runs sign-up and purchase restore on a phone layout through PlayBillingStandIn and the test
 * application's API server. tap clicks a shown view and settles. signedIn holds once a user id is
 * stored and no subscription fragment remains. In the sign-up test the first store purchase fails
 * while unpaid; PlayBillingStandIn.pay then marks it paid before the retry. In the restore test
 * the receipt is registered to a customer over HTTP before the app starts.
 */
package tv.vhx.subscription

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import tv.vhx.PlayBillingStandIn
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity

/** Buying a plan and restoring a purchase through the Play billing stand-in, which answers unpaid unless the test pays. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class PurchaseTest {

    @After
    fun close() = Screens.close()

    private fun HomeActivity.tap(id: Int) = Screens.shown<View>(this, id).performClick().also { Screens.settle() }

    /**
     * The nullable cast gives null while no dialog has been shown yet.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun HomeActivity.signedIn() = VHXApplication.preferences.userId != null && findSubscriptionFragment() == null

    /** J25: sign up with a plan: the unpaid store purchase is reported; once paid, the purchase is registered and the flow ends signed in. */
    @Test
    fun signUpBuyAndRegister() {
        val activity = Screens.launch() as HomeActivity
        activity.tap(R.id.start_sign_up_button)
        val monthly = { Screens.shown<TextView>(activity, R.id.plans_monthly_button).text.toString() }
        // Waits until the plan button shows its loaded price before tapping it.
        Screens.waitAsTimePasses { monthly() == "Monthly $4.99" }
        assertEquals("Monthly $4.99", monthly())
        activity.tap(R.id.plans_monthly_button)
        Screens.shown<EditText>(activity, R.id.sign_up_email_field).setText("new@streamco.example")
        Screens.shown<EditText>(activity, R.id.sign_up_password_field).setText("new-viewer-1")
        activity.tap(R.id.sign_up_continue_button)
        // Only a dialog that is still showing counts, so a dismissed one yields null.
        val message = { latestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString() }
        Screens.waitAsTimePasses { message() != null }
        assertEquals("The purchase could not be completed.", message())

        // pay must come before the retry, so the store's second answer is paid.
        PlayBillingStandIn.pay("streamco.allaccess.monthly", "play-token-1")
        latestDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits until an IntentSender request with code 1001 was started, then passes RESULT_OK
        // for that same code straight to subscriptionHandler.
        Screens.waitAsTimePasses { shadowOf(activity).lastIntentSenderRequest?.requestCode == 1001 }
        activity.subscriptionHandler!!.onActivityResult(1001, Activity.RESULT_OK, null)
        Screens.waitAsTimePasses { activity.signedIn() }
        assertNull(activity.findSubscriptionFragment())
        val customer = TestVHXApplication.server!!.accounts.byEmail("new@streamco.example")!!
        assertEquals(customer.id.toString(), VHXApplication.preferences.userId)
        // The registered purchase must carry the paid token and product id 72.
        assertTrue(customer.purchases.any { it.receipt == "play-token-1" && it.productId == 72L })
    }

    /** J26: restore finds the customer who registered the store's paid receipt, and signs them in. */
    @Test
    fun restoreFindsCustomerByReceipt() {
        val server = TestVHXApplication.server!!
        PlayBillingStandIn.pay("streamco.allaccess.monthly", "play-token-2")
        (URL(server.baseUrl + "/customers/purchase").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer " + server.accounts.signIn("free@streamco.example").access)
            outputStream.write("""{"billing":{"platform":"android","product_id":"streamco.allaccess.monthly","purchase_token":"play-token-2"}}""".toByteArray())
            assertEquals(200, responseCode)
        }
        val activity = Screens.launch() as HomeActivity
        activity.tap(R.id.start_restore_button)
        Screens.waitAsTimePasses { activity.signedIn() }
        // Restore must sign in as 502, the customer the POST above registered the receipt to.
        assertEquals("502", VHXApplication.preferences.userId)
        assertNull(activity.findSubscriptionFragment())
    }
}
