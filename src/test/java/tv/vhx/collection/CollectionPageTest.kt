/*
 * Drives a series' collection page inside HomeActivity under Robolectric, against the stub server.
 * It reads the page's state from CollectionAdapter's items and seasons as well as from the visible
 * text. One test walks the series through four stages: picking a season, reversing the sort order,
 * the watch button's wording once the server holds a play state, and the page reloaded after the
 * server stops. The local waitFor pairs Screens.waitFor with a short settle, so rows rebound after
 * an adapter change are laid out before they are asserted on.
 */
package tv.vhx.collection

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.After
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.time.Instant
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.server.PlayState
import tv.vhx.ui.collections.CollectionAdapter

@RunWith(RobolectricTestRunner::class)
class CollectionPageTest {

    @After
    fun close() = Screens.close()

    /**
     * J4: a series opens with its first season's episodes; picking another season shows that season's; sorting newest first reorders them.
     * Never watched, it offers "Start watching"; once an episode is started, "Resume watching".
     */
    @Test
    fun seriesShowsSeasonsAndThePickerChangesTheEpisodes() {
        // The viewer is signed in before the activity is built, so the home screen starts with
        // that session.
        TestVHXApplication.signInViewer()
        // setup() takes the activity through create, start and resume, so views can be looked up
        // right away.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        try {
            home.navigateToFragment(CollectionFragment.newInstance(31), "31")
            // The safe casts make the condition false, not a crash, while the list or its adapter
            // is still missing; it passes only once items are loaded and both seasons are known.
            waitFor { (home.findViewById<RecyclerView>(R.id.collection_items_view)?.adapter as? CollectionAdapter)?.let { it.items.isNotEmpty() && it.seasons.size == 2 } == true }
            val page = home.findViewById<RecyclerView>(R.id.collection_items_view)
            val adapter = page.adapter as CollectionAdapter
            assertEquals(listOf("Season 1", "Season 2"), adapter.seasons.map { it.name })
            // Before any pick the first season is shown, so its episodes 101 and 102 are the
            // items.
            assertEquals(listOf(101L, 102L), adapter.items.map { it.id })
            val text = Screens.visibleText(home.window.decorView)
            assertTrue(text.toString(), text.containsAll(listOf("The Long Road", "Season 1", "Coastline")))
            // The watch button sits in a list row that can be bound after the items arrive, so it
            // is awaited separately.
            waitFor { watchButton(page)?.isShown == true }
            assertEquals("Start watching", watchButton(page)?.text.toString())

            // Selecting a season reloads the items asynchronously, so the test waits for episode
            // 103 to lead the list.
            adapter.selectSeason(adapter.seasons[1])
            waitFor { adapter.items.firstOrNull()?.id == 103L }
            assertEquals(listOf(103L, 104L), adapter.items.map { it.id })
            assertTrue(Screens.visibleText(home.window.decorView).contains("Season 2"))

            Screens.advance(1000) // past the sort button's one-second debounce
            // The sort button is in the row at adapter position 1; the !! fails the test if that
            // row isn't laid out.
            page.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<android.view.View>(R.id.collection_sort_button).performClick()
            // getLatestDialog is null until some dialog has been shown, hence the nullable cast.
            waitFor { (ShadowDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 2, 2)
            // The dialog entry at index 2 turns 103, 104 into 104, 103, which is the newest-first
            // order asserted next.
            waitFor { adapter.items.firstOrNull()?.id == 104L }
            assertEquals(listOf(104L, 103L), adapter.items.map { it.id })

            // The stub server's first profile of customer 501 is edited directly, with the write
            // made while holding that profile's monitor.
            val viewer = TestVHXApplication.server!!.accounts.customers.getValue(501).profile(0)!!
            synchronized(viewer) { viewer.playStates[102L] = PlayState(120, false, Instant.now()) }
            // A fresh fragment is opened so the page loads again and sees the new play state for
            // episode 102.
            val again = CollectionFragment.newInstance(31)
            home.navigateToFragment(again, "31")
            waitFor { watchButton(again.view)?.isShown == true }
            assertEquals("Resume watching", watchButton(again.view)?.text.toString())

            // Offline, a page keeps the items it stored and says that the network is down.
            val online = CollectionFragment.newInstance(41)
            // Collection 41 is loaded once while the server runs, so its items can be stored
            // before the network goes away.
            home.navigateToFragment(online, "41")
            waitFor { items(online.view)?.isNotEmpty() == true }
            val stored = items(online.view)
            // Stopping the server makes every later request from the app fail.
            TestVHXApplication.server!!.stop()
            val offline = CollectionFragment.newInstance(41)
            home.navigateToFragment(offline, "41")
            // The check runs on the offline fragment's own view, so the text cannot come from the
            // page opened before it.
            waitFor { offline.view?.let { home.getString(R.string.general_no_network_error) in Screens.visibleText(it) } == true }
            // The offline page must list the same ids, in the same order, as the page loaded
            // online.
            assertEquals(stored, items(offline.view))
        } finally {
            // The activity is torn down even when an assertion fails, and the settle lets posted
            // work finish before the next test.
            controller.pause().stop().destroy()
            Screens.settle(200)
        }
    }

    /**
     * Returns null when there is no page, list or CollectionAdapter, so callers can compare it in
     * a wait without throwing.
     */
    private fun items(page: View?) = (page?.findViewById<RecyclerView>(R.id.collection_items_view)?.adapter as? CollectionAdapter)?.items?.map { it.id }

    private fun watchButton(page: View?) = page?.findViewById<TextView>(R.id.collection_info_watch_button)

    private fun waitFor(condition: () -> Boolean) {
        Screens.waitFor(condition = condition)
        Screens.settle(300)
    }
}
