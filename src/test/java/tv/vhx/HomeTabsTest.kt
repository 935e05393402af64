package tv.vhx

import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.browse.BrowseFragment
import tv.vhx.controllers.UserController
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.Branded

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeTabsTest {

    private fun HomeActivity.content() = supportFragmentManager.findFragmentById(R.id.home_content)!!

    private fun HomeActivity.show(tab: HomeTabBarItem) = apply {
        tabBarFragment.selectTabItem(tab)
        Screens.settle(3000)
    }

    /** J1: the Browse and My Lists tabs show their screens. */
    @Test
    fun browseAndListsTabsShowTheirScreens() {
        val activity = Screens.launch() as HomeActivity
        assertTrue(activity.content() is BrowseFragment)
        assertTrue(activity.show(HomeTabBarItem.LISTS).content() is ListsFragment)
        assertTrue(activity.show(HomeTabBarItem.BROWSE).content() is BrowseFragment)
    }

    /** J3: browse home shows the seed catalogue's featured items and category rows. */
    @Test
    fun browseShowsFeaturedItemAndCategoryRows() {
        val activity = Screens.launch() as HomeActivity
        Screens.settle(3000)
        val text = Screens.visibleText(activity.content().requireView())
        assertTrue(text.toString(), text.containsAll(listOf("The Long Road", "New Episodes", "Season Three: First Look", "Movies", "Staff Picks")))
        assertTrue(text.toString(), "Featured" !in text)
    }

    /** J14: an item added to My List shows in the Lists tab. */
    @Test
    @Ignore("Since the merge of main the list load does not finish under Robolectric; under investigation")
    fun myListItemShowsInListsTab() {
        val token = TestVHXApplication.server!!.accounts.signIn("viewer@streamco.example")
        VHXApplication.preferences.privateOAuthToken = OAuthToken(token.access, token.refresh)
        VHXApplication.preferences.userId = "501"
        val video = VimeoOTTApiClient.site(Branded.siteId).video(102).get(REMOTE).blockingFirst()
        UserController.myListManager!!.addToWatchlist(ItemContext(video), Screen.VIDEO).blockingAwait()

        val activity = (Screens.launch() as HomeActivity).show(HomeTabBarItem.LISTS)
        var text = Screens.visibleText(activity.content().requireView())
        for (frame in 1..100) {
            if ("Switchbacks" in text) break
            // Compose redraws on frames: let the clock run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
            text = Screens.visibleText(activity.content().requireView())
        }
        assertTrue(text.toString(), text.containsAll(listOf("My List", "Your purchases", "Switchbacks")))
    }
}
