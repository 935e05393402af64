/*
 * Checks that the launcher intent opens the right home screen for the device: the phone launcher
 * opens the tabbed home with Browse selected, and the TV launcher under a television configuration
 * opens the TV home.
 */
package tv.vhx

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment
import tv.vhx.tv.home.TvHomeActivity

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun phoneLauncherShowsTheTabBar() {
        val activity = Screens.launch(Intent.CATEGORY_LAUNCHER) as HomeActivity
        // The tab labels must appear in exactly this order.
        assertEquals(listOf("Browse", "Search", "My Lists", "Profile"), Screens.visibleText(activity.tabBarFragment.requireView()))
        assertEquals(HomeTabBarFragment.HomeTabBarItem.BROWSE, activity.tabBarFragment.selectedTabItem)
    }

    @Test
    @Config(qualifiers = "television")
    fun tvLauncherStarts() {
        val activity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        assertTrue(activity is TvHomeActivity)
    }
}
