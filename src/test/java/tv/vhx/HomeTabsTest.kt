package tv.vhx

import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.browse.BrowseFragment
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem
import tv.vhx.lists.ListsFragment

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

    /** J2: tapping a collection in the Browse tab (a category's row title) opens its page, with its title. */
    @Test
    fun browseCollectionOpensItsPage() {
        val activity = Screens.launch() as HomeActivity
        Screens.settle(3000)
        val found = ArrayList<View>().also { activity.content().requireView().findViewsWithText(it, "Movies", View.FIND_VIEWS_WITH_TEXT) }
        found.first { it.id == R.id.row_title }.performClick()
        val end = System.currentTimeMillis() + 10_000
        fun title() = activity.findViewById<TextView>(R.id.collection_info_title)?.text?.toString()
        while (title() != "Movies" && System.currentTimeMillis() < end) Screens.settle(100)
        assertTrue(activity.content() is CollectionFragment)
        assertEquals("Movies", title())
    }
}
