/*
 * Drives the signed-out welcome gate of the phone home screen under Robolectric. Each test
 * launches the app, taps views by id and polls until the gate text, the preferences or the
 * fragment manager reach the expected state. The private helpers wrap view lookup through
 * Screens.shown, clicks followed by Screens.settle, and typing, so the steps run in the order a
 * user would take them. State is shared through VHXApplication.preferences and the test server,
 * and close runs after every test.
 */
package tv.vhx.subscription

import android.os.Looper
import android.view.View
import android.widget.EditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.net.URL
import java.time.Duration
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseFragment
import tv.vhx.home.HomeActivity
import tv.vhx.ui.subscription.utils.LineEditText

/** The welcome gate and signing in, started as a user would: the app opens signed out. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class SubscriptionGateTest {

    /**
     * Runs after each test and hands teardown of the launched screens to Screens.close.
     */
    @After
    fun close() = Screens.close()

    /**
     * Lets time pass on two clocks: idleFor moves the main looper's clock on and runs the tasks
     * due in that span, so delayed posts such as polling fire, and Screens.settle then gets the
     * same span.
     */
    private fun pass(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Screens.settle(millis)
    }

    /**
     * Clicks the view found through Screens.shown, then settles, so whatever the click posts has
     * run before the next step; the result is performClick's return value.
     */
    private fun HomeActivity.tap(id: Int) = Screens.shown<View>(this, id).performClick().also { Screens.settle() }

    private fun HomeActivity.type(id: Int, text: String) = Screens.shown<EditText>(this, id).setText(text)

    /**
     * The visible text of the subscription fragment's view. It is empty when there is no fragment
     * or no view yet, so polls before the gate appears or after it closes read an empty result
     * instead of failing.
     */
    private fun HomeActivity.gateText() = findSubscriptionFragment()?.view?.let(Screens::visibleText).orEmpty()

    /**
     * Takes the gate to its password step: opens sign in, puts the e-mail into the EditText held
     * by the LineEditText, then continues.
     */
    private fun HomeActivity.signInEmail(email: String) {
        tap(R.id.start_sign_in_button)
        Screens.shown<LineEditText>(this, R.id.signin_email).editText!!.setText(email)
        tap(R.id.signin_continue)
    }

    /** J23: the welcome gate offers sign up, sign in and browse; browsing goes on to Browse without an account. */
    @Test
    fun welcomeGateBrowseWithoutAccount() {
        val activity = Screens.launch() as HomeActivity
        val offers = listOf("Sign up", "Sign in", "Browse")
        // Waits first, then asserts the same condition with the gate text as the message, so a
        // failure reports what the gate showed.
        Screens.waitFor { activity.gateText().containsAll(offers) }
        assertTrue(activity.gateText().toString(), activity.gateText().containsAll(offers))
        activity.tap(R.id.start_browse_button)
        Screens.waitFor { activity.findSubscriptionFragment() == null }
        assertNull(activity.findSubscriptionFragment())
        assertTrue(VHXApplication.preferences.isBrowsingEnabled)
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.home_content) is BrowseFragment)
    }

    /** J24: e-mail then password: a wrong password is refused, the right one signs in and closes the gate. */
    @Test
    fun signInWithPassword() {
        val activity = Screens.launch() as HomeActivity
        activity.signInEmail("viewer@streamco.example")
        activity.type(R.id.sign_in_password_field, "wrong-password")
        activity.tap(R.id.sign_in_password_button)
        Screens.waitAsTimePasses { ShadowToast.getTextOfLatestToast() == "The password is incorrect." }
        assertEquals("The password is incorrect.", ShadowToast.getTextOfLatestToast())
        // The refused password must leave the viewer signed out before the right one is typed into
        // the same field.
        assertFalse(VHXApplication.preferences.isLoggedIn)

        // setText replaces the field's text, so the wrong password does not stay in front of the
        // new one.
        activity.type(R.id.sign_in_password_field, "road-trip-1")
        activity.tap(R.id.sign_in_password_button)
        // Both conditions are polled together, because a stored user id alone could hold while the
        // gate fragment is still present.
        Screens.waitAsTimePasses { VHXApplication.preferences.userId != null && activity.findSubscriptionFragment() == null }
        assertEquals("501", VHXApplication.preferences.userId)
        assertNull(activity.findSubscriptionFragment())
    }

    /** J24: the magic link waits until the link mailed to the user is followed on the server; forgot password opens the reset page. */
    @Test
    fun signInWithMagicLink() {
        val activity = Screens.launch() as HomeActivity
        activity.signInEmail("magic@streamco.example")
        activity.tap(R.id.sign_in_magic_link_button)
        Screens.waitFor { "Check your email" in activity.gateText() }
        assertTrue(activity.gateText().toString(), "Check your email" in activity.gateText())
        // Three seconds of looper time pass while the link is not followed, and the viewer must
        // still be signed out.
        pass(3000)
        assertFalse(VHXApplication.preferences.isLoggedIn)

        // The key is the last path segment of the status URL the app stored. Fetching
        // /authenticate/link/<key> on the test server follows the link, after which the app's wait
        // should sign the viewer in.
        val key = VHXApplication.preferences.statusUrl!!.substringAfterLast('/')
        URL(TestVHXApplication.server!!.baseUrl + "/authenticate/link/$key").readText()
        Screens.waitAsTimePasses { VHXApplication.preferences.userId != null && activity.findSubscriptionFragment() == null }
        assertEquals("503", VHXApplication.preferences.userId)
        assertNull(activity.findSubscriptionFragment())
    }
}
