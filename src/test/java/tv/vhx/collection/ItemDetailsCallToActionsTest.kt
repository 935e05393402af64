/*
 * From Browse, a signed-out viewer opens a paid series and presses its start-watching label; the
 * test then waits until HomeActivity reports a subscription fragment, polling rather than
 * sleeping.
 */
package tv.vhx.collection

import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.HomeTabsTest
import tv.vhx.Screens
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class ItemDetailsCallToActionsTest {

    @After
    fun close() = Screens.close()

    /** J5: a signed-out viewer's start watching on a paid series' page, opened from Browse, opens the subscription gate. */
    @Test
    fun paidSeriesAsksASignedOutViewerToSubscribe() {
        // No sign-in step runs before the launch, so the viewer stays signed out.
        val home = Screens.launch() as HomeActivity
        // The label is read from resources, so the press matches the text the page really shows.
        val watch = home.getString(R.string.item_details_start_watching_button)
        HomeTabsTest.pressFeatured(home, 0, "The Long Road")
        Screens.waitFor { watch in Screens.visibleText(home.window.decorView) }
        Screens.press(home, watch)
        Screens.waitFor { home.findSubscriptionFragment() != null }
        assertNotNull(home.findSubscriptionFragment())
    }
}
