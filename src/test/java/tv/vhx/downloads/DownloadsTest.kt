package tv.vhx.downloads

import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.ui.ItemActionsDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    /** J13: a video downloaded from its options sheet completes to local files and a stored record; removing it deletes both. */
    @Test
    fun downloadFromOptionsSheetThenRemove() {
        TestVHXApplication.signInViewer()
        VHXApplication.preferences.syncOverWifiOnly = false
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val videos = VHXApplication.offlineContentDatabase.offlineVideos()
        try {
            home.navigateToFragment(CollectionFragment.newInstance(51), "51")
            val end = System.currentTimeMillis() + 10_000
            while (home.findViewById<RecyclerView>(R.id.collection_items_view)?.findViewHolderForAdapterPosition(1) == null && System.currentTimeMillis() < end) Screens.settle(100)
            Screens.settle(500)

            fun pick(label: String) {
                home.findViewById<RecyclerView>(R.id.collection_items_view).findViewHolderForAdapterPosition(1)!!
                    .itemView.findViewById<View>(R.id.collection_item_options).performClick()
                Screens.settle(1000)
                val sheet = home.supportFragmentManager.findFragmentByTag("ItemOptionsDialog") as ItemActionsDialog
                val rows = sheet.requireView().findViewById<RecyclerView>(R.id.preferences_list)
                val row = (0 until rows.adapter!!.itemCount).map { rows.findViewHolderForAdapterPosition(it)!!.itemView }
                    .first { label in Screens.visibleText(it) }
                row.performClick()
                Screens.settle(500)
            }

            pick("Download")
            fun waitFor(done: () -> Boolean) {
                val until = System.currentTimeMillis() + 15_000
                while (!done() && System.currentTimeMillis() < until) Screens.settle(200)
            }
            waitFor { videos.get(107).onErrorReturnItem(tv.vhx.api.models.video.OfflineVideo()).blockingGet()?.status == DownloadStatus.COMPLETED }
            val video = videos.get(107).blockingGet()!!
            assertEquals(DownloadStatus.COMPLETED, video.status)
            val playlist = File(Uri.parse(video.path).path!!)
            assertTrue(playlist.readText().contains("sample.m4s"))
            assertTrue(File(playlist.parentFile, "sample.m4s").length() > 0)

            pick("Remove")
            waitFor { !videos.has(107).blockingGet() }
            assertFalse(videos.has(107).blockingGet())
            assertFalse(playlist.exists())
        } finally {
            controller.pause().stop().destroy()
            VHXApplication.preferences.userId = null
            Screens.settle(200)
        }
    }
}
