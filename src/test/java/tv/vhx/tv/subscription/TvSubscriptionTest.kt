/*
 * Tests the TV sign-in, sign-up and restore flows reached from the settings screen that the
 * remote's menu key opens. openSettings launches the TV home and sends the menu key. tap clicks a
 * view by id, then passes the same span to Screens.advance and Screens.settle so timed and posted
 * work runs before the next step. Text is typed either into the view itself or into an EditText
 * with id input inside it, and dialog text is read from the fragment tagged TvFullScreenDialog.
 * Each test ends by checking the preferences and, where an account could be made, the server's
 * accounts.
 */
package tv.vhx.tv.subscription

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import tv.vhx.PlayBillingStandIn
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvFullScreenDialog
import tv.vhx.tv.home.TvHomeActivity

/** J39: TV sign in, sign up and restore, opened from the remote's menu (the settings screen). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvSubscriptionTest {

    @After
    fun close() = Screens.close()

    private val server get() = TestVHXApplication.server!!

    /**
     * Only MENU's key up is sent. The 500 ms of settling lets settings come up before the first
     * tap.
     */
    private fun openSettings(): TvHomeActivity = (Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER) as TvHomeActivity).apply {
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        Screens.settle(500)
    }

    /**
     * Steps that wait on the server pass more than the 1500 ms default.
     */
    private fun TvHomeActivity.tap(id: Int, millis: Long = 1500) { findViewById<View>(id).performClick(); Screens.advance(millis); Screens.settle(millis) }

    /**
     * Found by the class name used as the fragment's tag, or null when no fragment has that tag.
     */
    private fun TvHomeActivity.subscription() = supportFragmentManager.findFragmentByTag(TvSubscriptionFragment::class.java.name)

    /**
     * A field is either a container holding an EditText with id input, or an EditText itself. Any
     * other view makes the cast throw.
     */
    private fun TvHomeActivity.input(id: Int, text: String) = findViewById<View>(id).let { (it.findViewById<EditText>(R.id.input) ?: it as EditText).setText(text) }

    /**
     * The first visible text of the dialog, or null when no TvFullScreenDialog is added.
     * requireView throws if the dialog has no view yet.
     */
    private fun TvHomeActivity.dialogText(): String? = (supportFragmentManager.findFragmentByTag("TvFullScreenDialog") as? TvFullScreenDialog)
        ?.let { Screens.visibleText(it.requireView()).first() }

    /** The activation screen shows a code; once it is activated on the server, the TV is signed in. */
    @Test
    fun activationCodeSignsInOnceActivatedOnTheServer() {
        val tv = openSettings()
        // 3000 ms lets the activation code load before the screen is read.
        tv.tap(R.id.tv_settings_sign_in, 3000)
        val shown = Screens.visibleText(tv.window.decorView)
        assertTrue(shown.toString(), shown.containsAll(listOf("Activation code", "Email and password")))
        // The heading and its description are one text, hence the match on its start followed by a
        // newline.
        assertTrue(shown.toString(), shown.any { it.startsWith("Sign in with an activation code\n") })
        val description = tv.subscription()!!.requireView().findViewById<TextView>(R.id.subscription_step_description).text.lines()
        // The code is the line right after the step-2 description in the step text, with its
        // spaces removed before it is sent to the server.
        val code = description[description.indexOf(tv.getString(R.string.subscription_sign_in_activation_step_2_description_text)) + 1].replace(" ", "")
        // Time passes before activation, and the TV must still be signed out.
        Screens.settle(2500)
        assertFalse(VHXApplication.preferences.isLoggedIn)

        server.accounts.activateCode(code, "viewer@streamco.example")
        // Time moves on after activation, so the app's check after that sees the code activated.
        Screens.advance(3000); Screens.settle(4000)
        assertEquals("501", VHXApplication.preferences.userId)
    }

    /** An unknown e-mail shows the no-account dialog, a wrong password the unauthorized one; the right password signs in. */
    @Test
    fun emailAndPasswordSignInShowsTheNoAccountAndUnauthorizedDialogs() {
        val tv = openSettings()
        tv.tap(R.id.tv_settings_sign_in)
        tv.tap(R.id.password_button)
        tv.input(R.id.tv_sign_in_email_field, "nobody@streamco.example")
        tv.input(R.id.tv_sign_in_password_field, "road-trip-1")
        tv.tap(R.id.tv_sign_in_continue_button, 3000)
        assertEquals(tv.getString(R.string.subscription_email_not_registered_error), tv.dialogText())

        // setText replaces both fields' earlier values on the same screen.
        tv.input(R.id.tv_sign_in_email_field, "viewer@streamco.example")
        tv.input(R.id.tv_sign_in_password_field, "wrong-password")
        tv.tap(R.id.tv_sign_in_continue_button, 3000)
        assertEquals(tv.getString(R.string.subscription_sign_in_incorrect_password_error), tv.dialogText())
        assertFalse(VHXApplication.preferences.isLoggedIn)

        tv.input(R.id.tv_sign_in_password_field, "road-trip-1")
        tv.tap(R.id.tv_sign_in_continue_button, 4000)
        assertEquals("501", VHXApplication.preferences.userId)
    }

    /** Sign up with a plan reaches the store stand-in, which answers unpaid: no account is made. */
    @Test
    fun signUpReachesTheStoreWhichAnswersUnpaid() {
        val tv = openSettings()
        tv.tap(R.id.tv_settings_subscribe)
        // 2000 ms lets the plan choices load before a plan is tapped.
        tv.tap(R.id.start_sign_up_button, 2000)
        tv.tap(R.id.plans_monthly_button)
        tv.input(R.id.new_account_email_field, "new@streamco.example")
        tv.input(R.id.new_account_password_field, "new-viewer-1")
        Screens.advance(1000)
        tv.tap(R.id.new_account_continue_button, 3000)
        // The purchase error is shown in an AlertDialog and read from its standard message view.
        assertEquals(tv.getString(R.string.subscription_confirmation_purchase_message_error),
            (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The refused payment leaves no server account with that e-mail and the TV signed out.
        assertNull(server.accounts.byEmail("new@streamco.example"))
        assertFalse(VHXApplication.preferences.isLoggedIn)
    }

    /** Restore finds the customer who registered the store's paid receipt and signs them in. */
    @Test
    fun restoreSignsInTheCustomerOfThePaidReceipt() {
        // Marks the purchase paid in the billing double; its token must match the one posted
        // below.
        PlayBillingStandIn.pay("streamco.allaccess.monthly", "play-token-3")
        (URL(server.baseUrl + "/customers/purchase").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer " + server.accounts.signIn("free@streamco.example").access)
            outputStream.write("""{"billing":{"platform":"android","product_id":"streamco.allaccess.monthly","purchase_token":"play-token-3"}}""".toByteArray())
            // Reading responseCode sends the request; 200 means the server took the receipt.
            assertEquals(200, responseCode)
        }
        val tv = openSettings()
        // Restore signs in the owner of the receipt, user 502, who is not the viewer 501 used in
        // the other tests.
        tv.tap(R.id.tv_settings_restore, 4000)
        assertEquals("502", VHXApplication.preferences.userId)
        assertTrue(VHXApplication.preferences.isLoggedIn)
    }
}
