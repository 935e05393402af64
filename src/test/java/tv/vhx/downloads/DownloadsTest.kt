/*
 * Starts downloads from the options sheet on collection 51's page, reusing
 * ItemOptionsSheetTest.pick, and checks the results in offlineContentDatabase and on disk. Video
 * 107 downloads fully and is then removed. Video 101 is slowed by the server's mediaDelayMs so it
 * can be paused midway, then resumed with the delay cleared. Finally it is played from its stored
 * playlist while the device reports no network and the server is stopped. The finally block tears
 * down the activity and clears the signed-in userId.
 */
package tv.vhx.downloads

import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.DownloadStatus
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.collection.ItemOptionsSheetTest
import tv.vhx.video.VideoDetailFragment
import tv.vhx.video.playback.VHXVideoPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {

    /**
     * J13: a video downloaded from its options sheet completes to local files and a stored record; removing it deletes both.
     * A second one is paused midway ("Stop download") and resumed ("Download"), and plays from its file with the server stopped.
     */
    @Test
    fun downloadFromOptionsSheetPauseResumeRemoveAndPlayOffline() {
        // The final offline playback needs an H.264 decoder under Robolectric.
        TestVHXApplication.registerH264Decoder()
        TestVHXApplication.signInViewer()
        // Turning off Wi-Fi-only syncing lets the downloads run on the test's network.
        VHXApplication.preferences.syncOverWifiOnly = false
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = controller.get()
        val videos = VHXApplication.offlineContentDatabase.offlineVideos()
        try {
            home.navigateToFragment(CollectionFragment.newInstance(51), "51")
            fun pick(label: String, position: Int = 1) = ItemOptionsSheetTest.pick(home, label, position)

            pick("Download")
            // onErrorReturnItem turns a missing record into a default OfflineVideo, so status can
            // be polled before any record exists.
            fun status(id: Long) = videos.get(id).onErrorReturnItem(tv.vhx.api.models.video.OfflineVideo()).blockingGet()?.status
            // The downloader's state, read on another thread, can say completed just before its playback file is stored.
            Screens.waitFor { status(107) == DownloadStatus.COMPLETED && videos.get(107).blockingGet()?.path != null }
            val video = videos.get(107).blockingGet()!!
            assertEquals(DownloadStatus.COMPLETED, video.status)
            // The stored path is a URI string; its path part is the playlist file.
            val playlist = File(Uri.parse(video.path).path!!)
            assertTrue(playlist.readText().contains("sample.m4s"))
            // The segment named in the playlist must sit beside it and be non-empty.
            assertTrue(File(playlist.parentFile, "sample.m4s").length() > 0)

            // A 2000 ms media delay keeps the second download in DOWNLOADING long enough to be
            // stopped.
            TestVHXApplication.server!!.mediaDelayMs = 2000
            pick("Download", 2)
            Screens.waitFor { status(101) == DownloadStatus.DOWNLOADING }
            pick("Stop download", 2)
            Screens.waitFor { status(101) == DownloadStatus.PAUSED }
            // The second video's folder, named by its id, sits beside the first one's under the
            // same parent.
            val second = File(playlist.parentFile!!.parentFile, "101")
            assertEquals(DownloadStatus.PAUSED, status(101))
            // Paused during the delayed fetch, no segment of the second video has been written
            // yet.
            assertFalse(File(second, "sample.m4s").exists())
            TestVHXApplication.server!!.mediaDelayMs = 0
            pick("Download", 2)
            Screens.waitFor { status(101) == DownloadStatus.COMPLETED }
            assertTrue(File(second, "sample.m4s").length() > 0)

            pick("Remove")
            // Polls until the record is gone.
            Screens.waitFor { !videos.has(107).blockingGet() }
            assertFalse(videos.has(107).blockingGet())
            assertFalse(playlist.exists())

            // Offline as a device reports it: no active network, and the server is gone too.
            shadowOf(home.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
            TestVHXApplication.server!!.stop()
            home.navigateToFragment(VideoDetailFragment.newInstance(101), "101")
            Screens.waitFor { home.findViewById<View>(R.id.video_player_container) != null }
            // checkNotNull fails with a readable message if the player container never appears.
            checkNotNull(home.findViewById<View>(R.id.video_player_container)) { "the video page did not open offline" }.performClick()
            var player: VHXVideoPlayer? = null
            Screens.waitAsTimePasses {
                // The service callback can run later, so player is set inside the poll and checked
                // on each tick for playback past position 0.
                home.requestVHXPlayerService { player = it.currentPlayer }
                player?.let { it.isPlaying() && it.currentPosition > 0 } == true
            }
            assertTrue(player!!.isPlaying() && player!!.currentPosition > 0)
            // The player's URL must equal the stored local path, showing that playback came from
            // the file.
            assertEquals(videos.get(101).blockingGet()!!.path, player!!.playbackInfo?.url)
        } finally {
            controller.pause().stop().destroy()
            VHXApplication.preferences.userId = null
            Screens.settle(200)
        }
    }
}
