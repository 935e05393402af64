/*
 * Runs two sign-in journeys, each with its own device qualifiers: a TV layout for the parental
 * gate and sign-in gate, and a phone layout for the endpoint switch. The TV test uses reflection
 * to replace VHXApplication.context with a wrapper whose resources report the parental gate flag
 * as on. It then taps through Screens.press and Compose semantics clicks, calling
 * Screens.advance(100) on each poll while waiting. Screens.close runs after each test.
 */
package tv.vhx.subscription

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.view.View
import android.widget.EditText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.interactors.parentalgate.ParentalGateInteractor
import tv.vhx.stubs.server.ApiServer
import tv.vhx.tv.details.TvItemDetailsFragment
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.ui.access.AuthGateFragment
import tv.vhx.ui.subscription.utils.LineEditText

/** Gate screens and the parental gate (J27) on a TV, and the QA endpoint switch by sign-in e-mail (J30) on a phone. */
@RunWith(RobolectricTestRunner::class)
class GatesTest {

    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun close() = Screens.close()

    /** J27: where the brand asks for the parental gate, a signed-out viewer's "Sign in" on a video asks it first: a wrong
     *  answer keeps it, a right one opens the sign-in gate, whose sign in ends on success and goes back to the video. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun parentalGateThenSignInGateSignsIn() {
        val app = VHXApplication.context
        // Only getBoolean is overridden: the parental gate id reads true, and every other id falls
        // through to the real resources.
        val brand = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getBoolean(id: Int) = id == R.bool.branded_parental_gate_enabled || super.getBoolean(id)
        }
        // The static field "context" is written with set(null, ...). setAccessible is needed to
        // reach it through reflection.
        VHXApplication::class.java.getDeclaredField("context").apply { isAccessible = true }
            .set(null, object : ContextWrapper(app) { override fun getResources() = brand })
        // Launching with the leanback launcher category must start TvHomeActivity, or the cast
        // fails.
        val tv = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER) as TvHomeActivity
        // Advances Screens before each check, so timed UI work can move on between polls.
        fun until(condition: () -> Boolean) = compose.waitUntil(Screens.WAIT) { Screens.advance(100); condition() }
        fun shows(text: String) = text in Screens.visibleText(tv.window.decorView)
        val gate = { tv.supportFragmentManager.findFragmentByTag(ParentalGateInteractor.GATE_TAG)?.view }

        until { shows("The Last Town") }
        // The title may appear more than once, so the first match is clicked through its semantics
        // OnClick action.
        compose.onAllNodesWithText("The Last Town")[0].performSemanticsAction(SemanticsActions.OnClick)
        until { shows(tv.getString(R.string.tv_details_action_sign_in)) }
        Screens.press(tv, tv.getString(R.string.tv_details_action_sign_in))
        until { gate() != null }
        // Takes the "a × b" question from the gate's visible text. The right answer is the
        // product, and the offered answers are every text that parses as an integer. For example,
        // "3 × 4" gives "12", and with "9", "12" and "15" offered, the wrong press below picks
        // "9".
        fun answers(): Pair<String, List<String>> = Screens.visibleText(gate()!!).let { text ->
            val (a, b) = Regex("(\\d+) × (\\d+)").find(text.joinToString())!!.destructured
            (a.toInt() * b.toInt()).toString() to text.filter { it.toIntOrNull() != null }
        }
        val (right, offered) = answers()
        // Presses the first offered answer that is not the right one. The gate must still be open
        // afterwards.
        Screens.press(tv, offered.first { it != right })
        assertTrue(gate() != null)
        // The question is read again, since the gate may have changed it after the wrong answer.
        Screens.press(tv, answers().first)
        until { tv.supportFragmentManager.findFragmentById(R.id.tv_home_content) is AuthGateFragment }
        assertNull(gate())

        tv.findViewById<LineEditText>(R.id.signin_email).editText!!.setText("viewer@streamco.example")
        tv.findViewById<View>(R.id.signin_continue).performClick()
        // The check is false until the password field exists and is shown.
        until { tv.findViewById<EditText>(R.id.sign_in_password_field)?.isShown == true }
        tv.findViewById<EditText>(R.id.sign_in_password_field).setText("road-trip-1")
        tv.findViewById<View>(R.id.sign_in_password_button).performClick()
        until { shows(tv.getString(R.string.subscription_start_watching_button)) }
        assertEquals("501", VHXApplication.preferences.userId)
        Screens.press(tv, tv.getString(R.string.subscription_start_watching_button))
        until { tv.supportFragmentManager.findFragmentById(R.id.tv_home_content) is TvItemDetailsFragment }
    }

    /** J30: a QA e-mail at sign in switches the API endpoint (here a second stand-in server), signs out and shows the welcome gate again; the app goes on there. */
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun qaEmailSwitchesTheEndpoint() {
        // A second ApiServer is started, and its URL is stored as switchEndpointUrl before launch,
        // giving the QA e-mail a target to switch to.
        val qa = ApiServer().start()
        try {
            VHXApplication.preferences.switchEndpointUrl = qa.baseUrl
            val activity = Screens.launch() as HomeActivity
            fun signInEmail(email: String) {
                Screens.shown<View>(activity, R.id.start_sign_in_button).performClick()
                Screens.shown<LineEditText>(activity, R.id.signin_email).editText!!.setText(email)
                Screens.shown<View>(activity, R.id.signin_continue).performClick()
            }
            signInEmail("qa1@streamco.example")
            // Waits until the base URL points at the second server and the welcome screen's
            // sign-in button is shown again.
            Screens.waitAsTimePasses { VHXApplication.preferences.baseUrl == qa.baseUrl && activity.findViewById<View>(R.id.start_sign_in_button)?.isShown == true }
            assertEquals(qa.baseUrl, VHXApplication.preferences.baseUrl)

            assertNull(VHXApplication.preferences.userId)
            assertTrue(activity.findViewById<View>(R.id.start_sign_in_button).isShown)
            // With the first server stopped, the next sign-in can only succeed against the second
            // one.
            TestVHXApplication.server!!.stop()
            signInEmail("viewer@streamco.example")
            Screens.shown<EditText>(activity, R.id.sign_in_password_field).setText("road-trip-1")
            Screens.shown<View>(activity, R.id.sign_in_password_button).performClick()
            Screens.waitAsTimePasses { VHXApplication.preferences.userId != null && activity.findSubscriptionFragment() == null }
            assertEquals("501", VHXApplication.preferences.userId)
            assertNull(activity.findSubscriptionFragment())
        } finally {
            // Stopping in finally means the extra server is shut down even when the test fails.
            qa.stop()
        }
    }
}
