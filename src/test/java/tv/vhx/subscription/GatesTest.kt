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
import tv.vhx.ui.subscription.LaunchOptions
import tv.vhx.ui.subscription.utils.LineEditText

/** Gate screens (J27) on a TV, and the QA endpoint switch by sign-in e-mail (J30) on a phone. */
@RunWith(RobolectricTestRunner::class)
class GatesTest {

    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun close() = Screens.close()

    private fun pass(millis: Long = 1500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
        Screens.settle(millis)
    }

    private fun View.find(text: String): View? = when {
        this is TextView && isShown && this.text.toString() == text -> this
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(text) }
        else -> null
    }

    /** Presses what shows [text], as the remote's OK would. */
    private fun TvHomeActivity.click(text: String, root: View = window.decorView) {
        var view = root.find(text)
        while (view != null && !view.hasOnClickListeners()) view = view.parent as? View
        view!!.performClick()
        pass()
    }

    private fun TvHomeActivity.parentalGate() = supportFragmentManager.findFragmentByTag(ParentalGateInteractor.GATE_TAG)

    /** The parental gate's question ("What is a × b?") worked out, and the answers it offers. */
    private fun TvHomeActivity.parentalGateAnswer() = Screens.visibleText(parentalGate()!!.requireView()).let { text ->
        val (a, b) = Regex("(\\d+) × (\\d+)").find(text.joinToString())!!.destructured
        (a.toInt() * b.toInt()).toString() to text.filter { it.toIntOrNull() != null }
    }

    /** J27: the parental gate refuses a wrong answer and passes a right one to the sign-in gate, whose sign in ends on success and closes it. */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
    fun parentalGateThenSignInGateSignsIn() {
        VHXApplication.preferences.parentalGateEnabled = true
        val tv = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER) as TvHomeActivity
        compose.waitUntil(20_000) { Screens.settle(50); "The Long Road" in Screens.visibleText(tv.window.decorView) }
        compose.onAllNodesWithText("The Long Road")[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) { Screens.settle(50); tv.window.decorView.find(tv.getString(R.string.tv_details_action_sign_in)) != null }
        tv.click(tv.getString(R.string.tv_details_action_sign_in))

        val (right, offered) = tv.parentalGateAnswer()
        tv.click(offered.first { it != right }, tv.parentalGate()!!.requireView())
        assertTrue(tv.parentalGate() != null)
        tv.click(tv.parentalGateAnswer().first, tv.parentalGate()!!.requireView())
        assertNull(tv.parentalGate())
        val gate = tv.supportFragmentManager.findFragmentById(R.id.tv_home_content) as AuthGateFragment

        gate.requireView().findViewById<LineEditText>(R.id.signin_email).editText!!.setText("viewer@streamco.example")
        gate.requireView().findViewById<View>(R.id.signin_continue).performClick().also { pass() }
        gate.requireView().findViewById<EditText>(R.id.sign_in_password_field).setText("road-trip-1")
        gate.requireView().findViewById<View>(R.id.sign_in_password_button).performClick().also { pass(3000) }
        assertEquals("501", VHXApplication.preferences.userId)
        tv.click(tv.getString(R.string.subscription_start_watching_button))
        assertTrue(tv.supportFragmentManager.findFragmentById(R.id.tv_home_content) is TvItemDetailsFragment)
    }

    /** J30: a QA e-mail at sign in switches the API endpoint (here a second stand-in server) and signs out; the app goes on there. */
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
            TestVHXApplication.server!!.stop()
            activity.launchSubscriptionGate(LaunchOptions())
            pass()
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
