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
            Screens.waitFor { home.findViewById<RecyclerView>(R.id.collection_items_view)?.findViewHolderForAdapterPosition(1) != null }
            Screens.settle(500)

            fun pickMyListOption(): List<String> {
                val list = home.findViewById<RecyclerView>(R.id.collection_items_view)
                list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.collection_item_options).performClick()
                Screens.settle(1000)
                val sheet = home.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") as ItemActionsDialog
                val rows = sheet.requireView().findViewById<RecyclerView>(R.id.preferences_list)
                val text = Screens.visibleText(rows)
                rows.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
                Screens.settle(1000)
                return text
            }

            assertTrue(pickMyListOption().contains("Add to My List"))
            assertEquals(listOf("video:107"), profile.watchlist)
            assertTrue(pickMyListOption().contains("Remove from My List"))
            assertTrue(profile.watchlist.isEmpty())
        } finally {
            controller.pause().stop().destroy()
            VHXApplication.preferences.userId = null
            Screens.settle(200)
        }
    }
}
