/*
 * Adds video 102 to the signed-in viewer's My List through the API client and UserController
 * before the app is launched. The test then selects the Lists tab and waits for three texts to
 * appear in its Compose tree. waitForText settles the main looper for 20 ms on every poll, so
 * callbacks land while compose.waitUntil checks for semantics nodes, and it gives up after
 * Screens.WAIT.
 */
package tv.vhx.lists

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class ListsTabTest {

    /** The Lists tab is Compose: the rule runs its effects and frames on the test's clock. */
    @get:Rule val compose = createEmptyComposeRule()

    private fun waitForText(text: String) =
        compose.waitUntil(Screens.WAIT) { Screens.settle(20); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** J14: an item added to My List shows in the Lists tab. */
    @Test
    fun myListItemShowsInListsTab() {
        TestVHXApplication.signInViewer()
        // REMOTE fetches the video from the stub server, and blockingFirst waits for it on the
        // test thread.
        val video = VimeoOTTApiClient.site(Branded.siteId).video(102).get(REMOTE).blockingFirst()
        // blockingAwait makes sure the addition has completed before the screen is launched.
        UserController.myListManager!!.addToWatchlist(ItemContext(video), Screen.VIDEO).blockingAwait()

        val activity = Screens.launch() as HomeActivity
        activity.tabBarFragment.selectTabItem(HomeTabBarItem.LISTS)
        // The texts are awaited one after another, each within its own timeout.
        listOf("My List", "Your purchases", "Switchbacks").forEach(::waitForText)
    }
}
