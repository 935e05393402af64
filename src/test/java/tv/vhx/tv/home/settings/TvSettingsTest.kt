package tv.vhx.tv.home.settings

import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Resources
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.exoplayer2.Player
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.player.TvPlaybackFragment

/** J41: the TV settings keep the playback toggles, which the player reads; on a test site the QA screen keeps its toggles, and leaving it restarts the TV home. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvSettingsTest {

    @After
    fun close() = Screens.close()

    /** Presses the row or card that shows [text], as the remote's OK would. */
    private fun TvHomeActivity.click(text: String) = Screens.press(this, text)

    @Test
    fun playbackTogglesAreKeptAndReadByThePlayerAndQaTogglesAreKept() {
        TestVHXApplication.registerH264Decoder()
        TestVHXApplication.signInViewer()
        // A test site's build (the brand's flag): the settings offer the QA settings.
        val app = VHXApplication.context
        val brand = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun getBoolean(id: Int) = id == R.bool.branded_is_test_site || super.getBoolean(id)
        }
        VHXApplication::class.java.getDeclaredField("context").apply { isAccessible = true }
            .set(null, object : ContextWrapper(app) { override fun getResources() = brand })
        val tv = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER) as TvHomeActivity
        tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        Screens.shown<View>(tv, R.id.tv_settings_playback).performClick()
        val toggles = listOf("Playback", "Autoplay next video", "On", "Loop video", "Off")
        Screens.waitFor { Screens.visibleText(tv.window.decorView).containsAll(toggles) }
        assertTrue(Screens.visibleText(tv.window.decorView).containsAll(toggles))
        tv.click("Autoplay next video")
        tv.click("Loop video")
        assertFalse(VHXApplication.preferences.continuousPlayback)
        assertTrue(VHXApplication.preferences.loopVideos)

        val playback = TvPlaybackFragment(101, null)
        tv.navigateToFragment(playback)
        Screens.waitFor { playback.player?.exoPlayer?.repeatMode == Player.REPEAT_MODE_ONE }
        assertEquals(Player.REPEAT_MODE_ONE, playback.player!!.exoPlayer.repeatMode)

        tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        Screens.shown<View>(tv, R.id.tv_settings_qa).performClick()
        tv.click(tv.getString(R.string.sign_in_only))
        assertTrue(VHXApplication.preferences.signInOnly)
        // Leaving the QA settings restarts the app from the TV launcher.
        tv.onBackPressedDispatcher.onBackPressed()
        Screens.waitFor { shadowOf(tv).peekNextStartedActivity() != null }
        assertEquals(TvHomeActivity::class.java.name, shadowOf(tv).nextStartedActivity?.component?.className)
    }
}
