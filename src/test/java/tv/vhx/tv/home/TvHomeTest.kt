/*
 * Checks the TV home, launched through the leanback launcher category, against the test server's
 * catalogue: the hubs and rows it shows, how D-pad focus moves along a row, and the error screen
 * while the server is down. Views are read through Screens.visibleText and Compose nodes through
 * the empty compose rule, whose waitUntil does the polling. Each poll calls Screens.settle first
 * so pending work runs. The press helper sends a key down and up as a remote would, settles, and
 * returns the text Compose reports as focused, which the focus test collects into lists.
 */
package tv.vhx.tv.home

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocusable
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.requestFocus
import coil3.SingletonImageLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvHomeTest {

    /**
     * The empty rule starts no activity of its own; it only finds Compose nodes in what
     * Screens.launch shows.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun Activity.text() = Screens.visibleText(window.decorView)

    /**
     * Polls for up to 20 s, settling 50 ms before each read of the visible text.
     */
    private fun Activity.waitFor(text: String) = compose.waitUntil(20_000) { Screens.settle(50); text in text() }

    /**
     * Joins the Text entries of the focused node with commas, or gives an empty string when it has
     * none. onNode fails unless exactly one node is focused.
     */
    private fun focused(): String = compose.onNode(isFocused()).fetchSemanticsNode().config
        .getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    /** Presses a D-pad key on the remote and returns the text of the card or button focused then. */
    private fun Activity.press(keyCode: Int): String {
        // Key down, then key up, as a real press sends both.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
        // 300 ms of settling lets focus move, and any scroll finish, before the focused text is
        // read.
        Screens.settle(300)
        return focused()
    }

    @Test
    fun startedOnATvTheHomeShowsTheHubsAndRowsOfTheCatalogue() {
        val activity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        // Both waits come before the exact comparison below, so the last card and the second hub
        // title are drawn by then.
        activity.waitFor("Switchbacks")
        activity.waitFor("Northern Lights")
        // An exact, ordered match of all visible text, so any extra or reordered entry fails.
        assertEquals(
            listOf("Home", "Movies", "Kids", "The Long Road", "Northern Lights",
                "New Episodes", "Season Three: First Look", "The Last Town", "High Desert", "Switchbacks"),
            activity.text(),
        )
        listOf("Season Three: First Look", "The Last Town", "High Desert", "Switchbacks").forEach { compose.onNodeWithText(it).assertIsDisplayed() }
        // The cards' pictures come in from the server (Coil's network fetcher).
        val pictures = SingletonImageLoader.get(activity).memoryCache!!
        val shown = listOf("collections/31", "collections/41", "videos/109", "videos/104", "videos/103", "videos/102")
        // Each memory-cache key is cut to the part between "/images/" and ".png", so a key ending
        // in videos/109.png compares as videos/109. The wait ends once every expected picture is
        // in the cache.
        compose.waitUntil(20_000) { Screens.settle(50); pictures.keys.map { it.key.substringAfter("/images/").substringBefore(".png") }.containsAll(shown) }
    }

    @Test
    fun focusMovesAlongARowToViewAllAfterTenItemsAndToTheNextHub() {
        // The catalogue is extended before launch, so the app sees the longer rows on its first
        // fetch.
        val newEpisodes = TestVHXApplication.server!!.catalogue.categories.getValue(22).getAsJsonArray("items")
        listOf("video:105", "video:107", "video:106", "video:108", "collection:31", "collection:41", "collection:51").forEach(newEpisodes::add)
        val featured = TestVHXApplication.server!!.catalogue.categories.getValue(21).getAsJsonArray("items")
        listOf("video:101", "video:102", "video:103", "video:104", "video:106", "video:108", "video:105").forEach(featured::add)
        val activity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        activity.waitFor("Season Three: First Look")

        val viewAll = activity.getString(R.string.tv_explore_view_all)
        // The featured row keeps all its items: its eleventh is a card, not "view all".
        compose.onAllNodes(hasAnyAncestor(hasTestTag("featured_row")) and isFocusable())[0].requestFocus()
        // List runs the press ten times and keeps the focused text after each, so the results run
        // from the second card to the eleventh.
        val featuredRow = List(10) { activity.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertFalse(featuredRow.toString(), viewAll in featuredRow)

        compose.onNodeWithText("Season Three: First Look").requestFocus()
        // Eleven presses from the row's first card. The tenth lands on view all and the eleventh
        // stays there, which is why viewAll is expected twice.
        val row = List(11) { activity.press(KeyEvent.KEYCODE_DPAD_RIGHT) }
        assertEquals(
            listOf("The Last Town", "High Desert", "Switchbacks", "Coastline", "Northern Lights", "How We Film Skies",
                "Trailer", "Launch Night Live", "The Long Road", viewAll, viewAll),
            row,
        )

        compose.onNodeWithText("Home").requestFocus()
        // A right press from the Home tab must focus Movies.
        assertEquals("Movies", activity.press(KeyEvent.KEYCODE_DPAD_RIGHT))
        // The shown rows follow the focused hub: a Movies title appears, Northern Lights stays and
        // New Episodes is gone.
        activity.waitFor("How We Film Skies")
        assertTrue("Northern Lights" in activity.text())
        assertFalse("New Episodes" in activity.text())
    }

    @Test
    fun errorScreenShowsWhileTheServerIsDownAndRetryLoads() {
        val server = TestVHXApplication.server!!
        // The port is kept so the server can come back on the same address the app already uses.
        val port = server.port
        server.stop()
        val activity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        // The retry button may not exist yet, so findViewById can return null; the ?. keeps the
        // poll from throwing.
        compose.waitUntil(20_000) { Screens.settle(50); activity.findViewById<View>(R.id.retryButton)?.isShown == true }

        server.start(port)
        activity.findViewById<View>(R.id.retryButton).performClick()
        // The error screen counts as gone once the retry button has left the view hierarchy.
        compose.waitUntil(20_000) { Screens.settle(50); activity.findViewById<View>(R.id.retryButton) == null }
        activity.waitFor("New Episodes")
    }
}
