package tv.vhx.subscription

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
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

/** The QA endpoint switch by sign-in e-mail (J30) on a phone. */
@RunWith(RobolectricTestRunner::class)
class GatesTest {

    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun close() = Screens.close()

    private fun pass(millis: Long = 1500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Screens.settle(millis)
    }

    /** J30: a QA e-mail at sign in switches the API endpoint (here a second stand-in server), signs out and shows the welcome gate again; the app goes on there. */
    @Test
    @Config(qualifiers = "w411dp-h1600dp")
    fun qaEmailSwitchesTheEndpoint() {
        val qa = ApiServer().start()
        try {
            VHXApplication.preferences.switchEndpointUrl = qa.baseUrl
            val activity = Screens.launch() as HomeActivity
            fun signInEmail(email: String) {
                activity.findViewById<View>(R.id.start_sign_in_button).performClick().also { pass() }
                activity.findViewById<LineEditText>(R.id.signin_email).editText!!.setText(email)
                activity.findViewById<View>(R.id.signin_continue).performClick().also { pass() }
            }
            signInEmail("qa1@streamco.example")
            assertEquals(qa.baseUrl, VHXApplication.preferences.baseUrl)

            assertNull(VHXApplication.preferences.userId)
            assertTrue(activity.findViewById<View>(R.id.start_sign_in_button).isShown)
            TestVHXApplication.server!!.stop()
            signInEmail("viewer@streamco.example")
            activity.findViewById<EditText>(R.id.sign_in_password_field).setText("road-trip-1")
            activity.findViewById<View>(R.id.sign_in_password_button).performClick().also { pass(4000) }
            assertEquals("501", VHXApplication.preferences.userId)
            assertNull(activity.findSubscriptionFragment())
        } finally {
            qa.stop()
        }
    }
}
