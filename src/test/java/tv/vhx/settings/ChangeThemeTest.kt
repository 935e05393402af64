/*
 * Checks that a theme chosen in ChangeThemeActivity recolours HomeActivity's profile screen and
 * title, and that Reset brings the dark colours back. The picker is set up from the intent
 * HomeActivity started for a result. Its outcome is handed back with receiveResult, and afterwards
 * the activity is read from the controller again.
 */
package tv.vhx.settings

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.home.HomeActivity
import tv.vhx.settings.DeleteAccountTest.Companion.click
import tv.vhx.util.ui.theme.ChangeThemeActivity

/** J29: picking another theme in settings changes the colours of the screens; reset brings the default back. */
@RunWith(RobolectricTestRunner::class)
class ChangeThemeTest {

    /**
     * Reads the background of the fragment tagged "PROFILE". The cast needs a ColorDrawable, so
     * any other kind of background fails the test here.
     */
    private fun settingsBackground(home: FragmentActivity) =
        (home.supportFragmentManager.findFragmentByTag("PROFILE")!!.requireView().background as ColorDrawable).color

    @Test
    fun pickingTheLightThemeRecolorsTheScreens() {
        val controller = Screens.setup(HomeActivity::class.java)
        val home = controller.get()
        click(home.window.decorView, "Profile")
        assertEquals(home.getColor(R.color.dark_background), settingsBackground(home))

        click(home.window.decorView, "Theme")
        // The picker is set up from the exact intent that HomeActivity started for a result.
        val request = shadowOf(home).nextStartedActivityForResult
        val picker = Screens.setup(ChangeThemeActivity::class.java, request.intent).get()
        click(picker.window.decorView, "Light")
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        shadowOf(home).receiveResult(request.intent, Activity.RESULT_OK, null)
        Screens.settle()
        // The activity is read from the controller again rather than from home, because the
        // returned result may have recreated it.
        val recreated = controller.get()
        assertEquals(recreated.getColor(R.color.light_background), settingsBackground(recreated))
        val title = recreated.findViewById<TextView>(android.R.id.title)
        assertEquals(recreated.getColor(R.color.light_theme_primary_text_color), title.currentTextColor)

        // Reset brings the default dark theme back.
        click(recreated.window.decorView, "Theme")
        val again = shadowOf(recreated).nextStartedActivityForResult
        click(Screens.setup(ChangeThemeActivity::class.java, again.intent).get().window.decorView, "Reset")
        shadowOf(recreated).receiveResult(again.intent, Activity.RESULT_OK, null)
        Screens.settle()
        // The fragment is read through controller.get() once more, since the reset result may
        // recreate the activity again.
        assertEquals(home.getColor(R.color.dark_background), settingsBackground(controller.get()))
    }
}
