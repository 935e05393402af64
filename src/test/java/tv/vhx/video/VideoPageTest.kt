package tv.vhx.video

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.percentOffset
import androidx.compose.ui.test.performTouchInput
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.HomeTabsTest
import tv.vhx.home.HomeActivity
import tv.vhx.upnext.UpNextView
import tv.vhx.video.metadata.MetadataSearchFragment
import tv.vhx.video.playback.VHXVideoPlayer

@RunWith(RobolectricTestRunner::class)
class VideoPageTest {

    @get:Rule val compose = createEmptyComposeRule()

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

    private fun openVideo(id: Long, open: (HomeActivity) -> Unit = { it.navigateToFragment(VideoDetailFragment.newInstance(id), id.toString()) }): Pair<HomeActivity, VHXVideoPlayer?> {
        val home = Screens.launch() as HomeActivity
        open(home)
        Screens.settle(1500)
        // The player is started once the page has its video (its title shows).
        Screens.waitFor(15_000) { home.findViewById<TextView>(R.id.video_info_title).text.isNotEmpty() }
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

    /** J7: a live event opened from its card in Browse's featured carousel waits while upcoming and plays once the server says it is live. */
    @Test
    fun liveEventSwitchesFromUpcomingToPlaying() {
        val (_, player) = openVideo(108) { home -> HomeTabsTest.pressFeatured(home, 2, "Launch Night Live") }
        val controls = player!!.controls!!
        assertEquals(View.VISIBLE, controls.liveMessage.visibility)
        assertFalse(player.isPlaying())

        server.setLiveEventStatus(61, "started")
        Screens.waitAsTimePasses { player.isPlaying() && player.currentPosition > 0 }
        assertEquals(View.GONE, controls.liveMessage.visibility)
        assertTrue("position ${player.currentPosition}", player.isPlaying() && player.currentPosition > 0)
    }

    private fun View.upNext(): UpNextView? =
        this as? UpNextView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).upNext() } }

    /** J6: a video played to its end plays again when the controls' play button is pressed. */
    @Test
    fun playAfterTheEndPlaysAgain() {
        val (_, player) = openVideo(101)
        player!!.seekTo(player.duration)
        Screens.waitAsTimePasses { player.exoPlayer.playbackState == Player.STATE_ENDED }
        (player.controls!!.getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        Screens.waitAsTimePasses { player.isPlaying() && player.currentPosition > 0 }
        assertTrue("state ${player.exoPlayer.playbackState}", player.isPlaying())
    }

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

    /** J6: a tap on a cast name lists the videos sharing it (the search API's metadata filter), with the comment box of the collapsed page gone; a listed one opens its page. */
    @Test
    fun castNameListsTheVideosSharingItAndOneOpens() {
        val (home, _) = openVideo(101)
        home.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        Screens.settle()
        assertTrue(home.findViewById<View>(R.id.comment_box).isShown)
        Screens.press(home, "Ana Ribeiro")
        val page = home.supportFragmentManager.findFragmentById(R.id.home_content) as VideoDetailFragment
        val results = { page.childFragmentManager.findFragmentByTag(MetadataSearchFragment::class.java.name)?.view?.findViewById<RecyclerView>(R.id.collection_items_view) }
        Screens.waitFor { results()?.let { "Switchbacks" in Screens.visibleText(it) } == true }
        assertFalse(home.findViewById<View>(R.id.comment_box).isShown)
        val list = results()!!
        (0 until list.childCount).map(list::getChildAt).first { "Switchbacks" in Screens.visibleText(it) }.performClick()
        Screens.waitFor { home.findViewById<TextView>(R.id.video_info_title)?.text.toString() == "Switchbacks" }
        assertEquals("Switchbacks", home.findViewById<TextView>(R.id.video_info_title).text.toString())
    }

    /**
     * J6: the video's chapters (at 0, 600 and 1200 of 1504 s) replace the plain seek bar; dragging from the middle names the second,
     * and the playing video seeks where the finger lets go, though playback went on while it rested there; a tap seeks where it taps.
     */
    @Test
    fun chaptersShowOnTheSliderWhichSeeksWhereLetGo() {
        val (_, player) = openVideo(101)
        val controls = player!!.controls!!
        compose.waitUntil(10_000) { Screens.settle(20); controls.findViewWithTag<View>("chapters") != null }
        assertFalse(controls.seekBar.isShown)
        val slider = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        slider.performTouchInput { down(center); moveBy(Offset(-30f, 0f)) }
        compose.onNodeWithText("The first night").assertExists()
        val fraction = slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        Screens.advance(800)
        assertTrue(player.isPlaying())
        slider.performTouchInput { up() }
        compose.waitForIdle()
        assertEquals(fraction * player.duration, player.currentPosition.toFloat(), 300f)
        slider.performTouchInput { click(percentOffset(0.75f, 0.5f)) }
        compose.waitForIdle()
        val tapped = slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
        assertTrue(tapped > 0.6f)
        assertEquals(tapped * player.duration, player.currentPosition.toFloat(), 300f)
    }
}
