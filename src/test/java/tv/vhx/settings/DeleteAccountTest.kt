/*
 * Deletes the signed-in user's account from the Profile tab, against the server run by
 * TestVHXApplication. Before each test the viewer is signed in. deleteFromSettings goes from home
 * to DeleteAccountActivity, confirms and submits, then waits for either a dialog tagged
 * "OttDialog" or a toast. signsOutAfterOk accepts that dialog and checks the server account, the
 * stored credentials and the start of HomeActivity. The companion's click is imported by
 * ChangeThemeTest, which taps views by their shown text.
 */
package tv.vhx.settings

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

/** J28: a signed-in user deletes the account from the Profile tab's settings. */
@RunWith(RobolectricTestRunner::class)
class DeleteAccountTest {

    /**
     * The !! means these tests need TestVHXApplication to have started a server.
     */
    private val server get() = TestVHXApplication.server!!

    private fun signIn(email: String, userId: String) {
        // The token is stored only when the e-mail exists on the server and its sign-in returns a
        // value. The user id and e-mail are set either way.
        server.accounts.byEmail(email)?.let { server.accounts.signIn(email) }?.let {
            VHXApplication.preferences.privateOAuthToken = OAuthToken(it.access, it.refresh)
        }
        VHXApplication.preferences.userId = userId
        VHXApplication.preferences.userEmail = email
    }

    @Before
    fun signInViewer() = signIn("viewer@streamco.example", "501")

    /** Opens Profile > Delete account, types the confirmation word and taps Delete; [whileSent] runs as the request goes. */
    private fun deleteFromSettings(whileSent: (ActivityController<DeleteAccountActivity>) -> Unit = {}): AppCompatActivity {
        val home = Screens.launch()
        click(home.window.decorView, "Profile")
        click(home.window.decorView, "Delete account")
        // The activity is set up from the intent that HomeActivity recorded when "Delete account"
        // was tapped.
        val controller = Screens.setup(DeleteAccountActivity::class.java, shadowOf(home).nextStartedActivity)
        val delete = controller.get()
        // The confirmation word is typed before Delete is tapped.
        delete.findViewById<EditText>(R.id.confirmEditText).setText("delete")
        delete.findViewById<View>(R.id.deleteButton).performClick()
        // whileSent runs right after the tap and before the wait for an answer, so it can change
        // the lifecycle while the request is in flight.
        whileSent(controller)
        // The wait ends on either outcome: a dialog, as signsOutAfterOk expects, or a toast, as in
        // protectedAccountIsRefused.
        Screens.waitFor { delete.supportFragmentManager.findFragmentByTag("OttDialog") != null || ShadowToast.getTextOfLatestToast() != null }
        return delete
    }

    @Test
    fun deletedAccountIsSignedOutAndGoneFromTheServer() = signsOutAfterOk(deleteFromSettings())

    /** The user leaves the app while the request runs: its answer is waiting on return, spinner gone. */
    @Test
    fun answerThatCameInTheBackgroundShowsOnReturn() = signsOutAfterOk(deleteFromSettings { controller ->
        controller.pause().stop()
        // Waits, while the activity is stopped, until the server has removed the account, so the
        // answer arrives in the background.
        Screens.waitFor { server.accounts.byEmail("viewer@streamco.example") == null }
        Screens.settle()
        controller.start().resume()
        Screens.settle()
    }.also { assertEquals(View.GONE, it.findViewById<View>(R.id.progressBar).visibility) })

    private fun signsOutAfterOk(activity: AppCompatActivity) {
        // Both casts require the tagged fragment to be a DialogFragment showing an AlertDialog.
        val dialog = (activity.supportFragmentManager.findFragmentByTag("OttDialog") as DialogFragment).dialog as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Screens.waitFor { server.accounts.byEmail("viewer@streamco.example") == null && !VHXApplication.preferences.isLoggedIn }

        assertNull(server.accounts.byEmail("viewer@streamco.example"))
        assertFalse(VHXApplication.preferences.isLoggedIn)
        assertNull(VHXApplication.preferences.privateOAuthToken)
        // After OK the activity must have started HomeActivity, checked by class name.
        assertEquals("tv.vhx.home.HomeActivity", shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun protectedAccountIsRefused() {
        signIn("qa.account@mail.example", "900")
        val activity: Activity = deleteFromSettings()
        // The refusal comes as a toast with the blocked-account message, and the user stays signed
        // in.
        assertEquals(activity.getString(R.string.settings_option_delete_account_blocked_error), ShadowToast.getTextOfLatestToast())
        assertTrue(VHXApplication.preferences.isLoggedIn)
        assertNotNull(server.accounts.byEmail("viewer@streamco.example"))
    }

    companion object {
        /** Taps the shown text as a user would, once it shows: on the first clickable view holding it. */
        fun click(root: View, text: String) {
            Screens.waitFor { find(root, text) != null }
            var view: View? = find(root, text) ?: error("\"$text\" is not shown; the screen shows ${Screens.visibleText(root)}")
            // Climbs from the matching TextView to the nearest clickable view, since the label
            // often sits inside a clickable row.
            while (view != null && !view.isClickable) view = view.parent as? View
            // The !! fails if no view from the match up to the root is clickable.
            view!!.performClick()
            Screens.settle()
        }

        private fun find(view: View, text: String): View? = when {
            // Views that are not shown are skipped along with their children, so hidden text is
            // never tapped.
            !view.isShown -> null
            view is TextView && view.text.toString() == text -> view
            // Searches depth-first in child order, so when a label appears twice the first one in
            // the tree wins.
            view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
            else -> null
        }
    }
}
