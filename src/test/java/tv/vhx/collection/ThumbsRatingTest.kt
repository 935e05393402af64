/*
 * Signs in the seed viewer, opens a series from Browse's featured carousel and taps Like. The stub
 * server's profile ratings map must then hold "like" for collection 31. The test goes back and
 * reopens the page, which must show Liked again. After each test the stored userId is cleared
 * along with closing the screens, so the next test doesn't start signed in.
 */
package tv.vhx.collection

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.HomeTabsTest
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class ThumbsRatingTest {

    @After
    fun close() {
        Screens.close()
        VHXApplication.preferences.userId = null
    }

    /** J5: a thumbs-up tapped on a series' page opened from Browse is stored on the server and shows as liked when the page is opened again. */
    @Test
    fun thumbsUpIsStoredAndShownAgainOnReopening() {
        TestVHXApplication.signInViewer()
        val profile = TestVHXApplication.server!!.accounts.customers.getValue(501).profile(0)!!
        val home = Screens.launch() as HomeActivity

        HomeTabsTest.pressFeatured(home, 0, "The Long Road")
        Screens.waitFor { "Like" in Screens.visibleText(home.window.decorView) }
        Screens.press(home, "Like")
        // The rating reaches the server asynchronously, so the test waits for the key to exist
        // before checking its value.
        Screens.waitFor { profile.ratings["collection:31"] != null }
        assertEquals("like", profile.ratings["collection:31"])

        home.onBackPressedDispatcher.onBackPressed()
        // Waiting for Liked to vanish confirms the page was left; otherwise the final check could
        // pass on the old page.
        Screens.waitFor { "Liked" !in Screens.visibleText(home.window.decorView) }
        HomeTabsTest.pressFeatured(home, 0, "The Long Road")
        Screens.waitFor { "Liked" in Screens.visibleText(home.window.decorView) }
        assertTrue("Liked" in Screens.visibleText(home.window.decorView))
    }
}
