package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.home.HomeActivity
import tv.vhx.upnext.UpNextView
import tv.vhx.video.playback.VHXVideoPlayer

@RunWith(RobolectricTestRunner::class)
class VideoPageTest {

    @After
    fun close() = Screens.close()

    private val server get() = TestVHXApplication.server!!

    /** Robolectric has no decoder: the host's H.264 one is registered; the viewer is signed in. */
    @Before
    fun registerDecoder() {
        TestVHXApplication.registerH264Decoder()
        TestVHXApplication.signInViewer()
        VHXApplication.preferences.userEmail = "viewer@streamco.example"
    }

    private fun openVideo(id: Long): Pair<HomeActivity, VHXVideoPlayer?> {
        val home = Screens.launch() as HomeActivity
        home.navigateToFragment(VideoDetailFragment.newInstance(id), id.toString())
        Screens.settle(1500)
        home.findViewById<View>(R.id.video_player_container).performClick()
        Screens.settle(1500)
        var player: VHXVideoPlayer? = null
        home.requestVHXPlayerService { player = it.currentPlayer }
        return home to player
    }

    /** J6: a video opens and plays (its position advances); pausing and leaving stores its resume point. */
    @Test
    fun videoPlaysAndLeavingStoresTheResumePoint() {
        val (home, player) = openVideo(101)
        Screens.advance(300)
        val start = player!!.currentPosition
        Screens.advance(1200)
        assertTrue("position ${player.currentPosition} after $start", player.isPlaying() && player.currentPosition > start)

        home.onBackPressedDispatcher.onBackPressed()
        Screens.settle(1500)
        assertFalse(player.exoPlayer.playWhenReady)
        val stored = server.accounts.customers.getValue(501).profile(0)!!.playStates[101L]
        assertEquals(player.currentPosition / 1000, stored?.timecode)
        assertTrue(stored!!.timecode > 0)
    }

    /** J7: a live event waits while upcoming and plays once the server says it is live. */
    @Test
    fun liveEventSwitchesFromUpcomingToPlaying() {
        val (_, player) = openVideo(108)
        val controls = player!!.controls!!
        assertEquals(View.VISIBLE, controls.liveMessage.visibility)
        assertFalse(player.isPlaying())

        server.setLiveEventStatus(61, "started")
        var waited = 0
        while (!(player.isPlaying() && player.currentPosition > 0) && waited < 15_000) {
            Screens.advance(100)
            waited += 100
        }
        assertEquals(View.GONE, controls.liveMessage.visibility)
        assertTrue("position ${player.currentPosition}", player.isPlaying() && player.currentPosition > 0)
    }

    private fun View.upNext(): UpNextView? =
        this as? UpNextView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).upNext() } }

    /** J6: up next lists the episodes after this one. */
    @Test
    fun upNextListsTheFollowingEpisodes() {
        val (home, _) = openVideo(101)
        Screens.advance(1000)
        val upNext = home.window.decorView.upNext()!!
        val shown = Screens.visibleText(upNext).filter { it in listOf("Coastline", "Switchbacks", "High Desert") }
        assertEquals(listOf("Switchbacks", "High Desert"), shown)
        assertEquals(3, upNext.findViewById<RecyclerView>(R.id.up_next_list).adapter!!.itemCount)
    }
}
