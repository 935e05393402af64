package tv.vhx

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.browse.AutoScrollableRecyclerView
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment
import tv.vhx.stubs.server.PlayState
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class HomeTabsTest {

    private fun HomeActivity.content() = supportFragmentManager.findFragmentById(R.id.home_content)!!

    private fun HomeActivity.show(tab: HomeTabBarItem) = apply {
        tabBarFragment.selectTabItem(tab)
        Screens.settle()
    }

    /** J1: the Browse and My Lists tabs show their screens. */
    @Test
    fun browseAndListsTabsShowTheirScreens() {
        val activity = Screens.launch() as HomeActivity
        assertTrue(activity.content() is BrowseFragment)
        assertTrue(activity.show(HomeTabBarItem.LISTS).content() is ListsFragment)
        assertTrue(activity.show(HomeTabBarItem.BROWSE).content() is BrowseFragment)
    }

    /** J3: browse home shows the seed catalogue's featured items and category rows; the featured carousel moves on by itself every 12 s. */
    @Test
    fun browseShowsFeaturedItemAndCategoryRows() {
        TestVHXApplication.signInViewer()
        // The carousel's timers run on Robolectric's clock.
        RxJavaPlugins.setComputationSchedulerHandler { AndroidSchedulers.mainThread() }
        try {
            val activity = Screens.launch() as HomeActivity
            val shown = listOf("The Long Road", "New Episodes", "Season Three: First Look", "Movies", "Staff Picks")
            Screens.waitFor { Screens.visibleText(activity.content().requireView()).containsAll(shown) }
            val text = Screens.visibleText(activity.content().requireView())
            assertTrue(text.toString(), text.containsAll(shown))
            assertTrue(text.toString(), "Featured" !in text)

            val carousel = activity.findViewById<RecyclerView>(R.id.browse_list).getChildAt(0) as AutoScrollableRecyclerView
            Screens.advance(11_500)
            assertEquals(0, (carousel.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
            Screens.advance(1_500)
            assertEquals(1, (carousel.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition())
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }

    /** J2: tapping a collection in the Browse tab (a category's row title) opens its page, with its title. */
    @Test
    fun browseCollectionOpensItsPage() {
        val activity = Screens.launch() as HomeActivity
        fun rowTitle() = ArrayList<View>().also { activity.content().requireView().findViewsWithText(it, "Movies", View.FIND_VIEWS_WITH_TEXT) }
            .firstOrNull { it.id == R.id.row_title }
        Screens.waitFor { rowTitle() != null }
        checkNotNull(rowTitle()) { "Browse shows no Movies row" }.performClick()
        fun title() = activity.findViewById<TextView>(R.id.collection_info_title)?.text?.toString()
        Screens.waitFor { title() == "Movies" }
        assertTrue(activity.content() is CollectionFragment)
        assertEquals("Movies", title())
    }

    /** J3: scrolling down the Browse tab pages in the categories after the first page (25 a page). */
    @Test
    fun scrollingBrowsePagesInMoreCategories() {
        repeat(30) { TestVHXApplication.server!!.catalogue.addCategory(200L + it, "Extra Row ${it + 1}", listOf("video:10${it % 5 + 1}")) }
        val activity = Screens.launch() as HomeActivity
        val list = activity.findViewById<RecyclerView>(R.id.browse_list)
        Screens.waitFor {
            list.scrollToPosition((list.adapter?.itemCount ?: 1) - 1)
            Screens.advance(200)
            "Extra Row 30" in Screens.visibleText(list)
        }
        assertTrue(Screens.visibleText(list).toString(), "Extra Row 30" in Screens.visibleText(list))
    }

    /** J3: a video with a resume point shows in the continue-watching row. */
    @Test
    fun continueWatchingRowShowsVideoWithResumePoint() {
        TestVHXApplication.signInViewer()
        val viewer = TestVHXApplication.server!!.accounts.customers.getValue(501).profile(0)!!
        synchronized(viewer) { viewer.playStates[103L] = PlayState(120, false, Instant.now()) }
        val activity = Screens.launch() as HomeActivity
        val list = activity.findViewById<RecyclerView>(R.id.browse_list)
        fun row() = (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { "Continue Watching" in Screens.visibleText(it) }
        Screens.waitFor { row()?.let { "High Desert" in Screens.visibleText(it) } == true }
        val row = checkNotNull(row()) { "Browse shows no Continue Watching row" }
        assertTrue(Screens.visibleText(row).toString(), "High Desert" in Screens.visibleText(row))
    }

    companion object {
        /**
         * Presses Browse's featured card [title] at [position]: Browse is swiped back to its top, where the carousel is, and the carousel
         * brought to the card, as a user's swipes would (it moves on by itself every 12 s).
         */
        fun pressFeatured(home: HomeActivity, position: Int, title: String) {
            fun list() = home.findViewById<RecyclerView>(R.id.browse_list)
            fun carousel() = list()?.getChildAt(0) as? AutoScrollableRecyclerView
            Screens.waitFor {
                list()?.scrollToPosition(0)
                (carousel()?.adapter?.itemCount ?: 0) > position
            }
            checkNotNull(carousel()) {
                val list = list()
                "Browse shows no featured carousel (its first row shown is ${list?.getChildAt(0)?.let(list::getChildAdapterPosition)} of ${list?.adapter?.itemCount}); " +
                    "the screen shows ${Screens.visibleText(home.window.decorView)}"
            }.scrollToPosition(position)
            Screens.press(home, title)
        }
    }
}
