package tv.vhx.collection

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.ui.ItemActionsDialog

@RunWith(RobolectricTestRunner::class)
class ItemOptionsSheetTest {

    /** J8: an item's options sheet on a collection page adds it to My List, and then removes it. */
    @Test
    fun optionsSheetAddsToAndRemovesFromMyList() {
        val server = TestVHXApplication.server!!
        TestVHXApplication.signInViewer()
        val profile = server.accounts.customers.getValue(501).profile(0)!!
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        try {
            home.navigateToFragment(CollectionFragment.newInstance(51), "51")
            pick(home, "Add to My List")
            Screens.waitFor { profile.watchlist.isNotEmpty() }
            assertEquals(listOf("video:107"), profile.watchlist)
            pick(home, "Remove from My List")
            Screens.waitFor { profile.watchlist.isEmpty() }
            assertTrue(profile.watchlist.isEmpty())
        } finally {
            controller.pause().stop().destroy()
            VHXApplication.preferences.userId = null
            Screens.settle(200)
        }
    }

    companion object {
        /** Opens the options sheet of the collection page's item at [position] and picks its row [label]; the sheet closes. */
        fun pick(home: HomeActivity, label: String, position: Int = 1) {
            fun item() = home.findViewById<RecyclerView>(R.id.collection_items_view)?.findViewHolderForAdapterPosition(position)
            fun sheet() = home.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") as ItemActionsDialog?
            fun row() = sheet()?.view?.findViewById<RecyclerView>(R.id.preferences_list)?.let { rows ->
                (0 until (rows.adapter?.itemCount ?: 0)).mapNotNull { rows.findViewHolderForAdapterPosition(it)?.itemView }.firstOrNull { label in Screens.visibleText(it) }
            }
            Screens.waitFor { item() != null && sheet() == null }
            checkNotNull(item()) { "the collection page lists no item $position" }.itemView.findViewById<View>(R.id.collection_item_options).performClick()
            Screens.waitFor { row() != null }
            checkNotNull(row()) { "the options sheet shows no \"$label\"" }.performClick()
            Screens.waitFor { sheet() == null }
        }
    }
}
