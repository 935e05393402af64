package tv.vhx.collection

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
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
    fun optionsSheetAddsToAndRemovesFromMyList() = onCollectionPage { controller, watchlist ->
        pick(controller.get(), "Add to My List")
        Screens.waitFor { watchlist.isNotEmpty() }
        assertEquals(listOf("video:107"), watchlist)
        pick(controller.get(), "Remove from My List")
        Screens.waitFor { watchlist.isEmpty() }
        assertTrue(watchlist.isEmpty())
    }

    /** A sheet open as the screen is recreated (the device turned) closes, as its rows could no longer act. */
    @Test
    fun sheetOpenAsTheScreenIsRecreatedCloses() = onCollectionPage { controller, _ ->
        open(controller.get())
        Screens.waitFor { sheet(controller.get()) != null }
        controller.recreate()
        Screens.settle()
        assertNull(sheet(controller.get()))
    }

    /** Runs [steps] on collection 51's page, the seed viewer signed in, with the viewer's My List on the server. */
    private fun onCollectionPage(steps: (ActivityController<HomeActivity>, List<String>) -> Unit) {
        TestVHXApplication.signInViewer()
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        try {
            controller.get().navigateToFragment(CollectionFragment.newInstance(51), "51")
            steps(controller, TestVHXApplication.server!!.accounts.customers.getValue(501).profile(0)!!.watchlist)
        } finally {
            controller.pause().stop().destroy()
            VHXApplication.preferences.userId = null
            Screens.settle(200)
        }
    }

    companion object {
        private fun sheet(home: HomeActivity) = home.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") as ItemActionsDialog?

        /** Opens the options sheet of the collection page's item at [position]. */
        private fun open(home: HomeActivity, position: Int = 1) {
            fun item() = home.findViewById<RecyclerView>(R.id.collection_items_view)?.findViewHolderForAdapterPosition(position)
            Screens.waitFor { item() != null && sheet(home) == null }
            checkNotNull(item()) { "the collection page lists no item $position" }.itemView.findViewById<View>(R.id.collection_item_options).performClick()
        }

        /** Opens the options sheet of the collection page's item at [position] and picks its row [label]; the sheet closes. */
        fun pick(home: HomeActivity, label: String, position: Int = 1) {
            fun row() = sheet(home)?.view?.findViewById<RecyclerView>(R.id.preferences_list)?.let { rows ->
                (0 until (rows.adapter?.itemCount ?: 0)).mapNotNull { rows.findViewHolderForAdapterPosition(it)?.itemView }.firstOrNull { label in Screens.visibleText(it) }
            }
            open(home, position)
            Screens.waitFor { row() != null }
            checkNotNull(row()) { "the options sheet shows no \"$label\"" }.performClick()
            Screens.waitFor { sheet(home) == null }
        }
    }
}
