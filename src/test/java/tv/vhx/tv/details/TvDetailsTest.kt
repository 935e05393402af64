package tv.vhx.tv.details

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.performSemanticsAction
import androidx.leanback.app.TvItemsGridFragment
import com.google.gson.JsonPrimitive
import org.junit.After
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
import tv.vhx.api.analytics.Screen
import tv.vhx.api.client.VimeoOTTApiClient.FetchPriorityStrategy.REMOTE
import tv.vhx.interactors.brand.BrandInteractor
import tv.vhx.ui.item.ItemContext
import tv.vhx.tv.adapter.PagingObjectAdapter
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.tv.itemsgrid.ItemsPagingSourceFactory.ContentType
import tv.vhx.tv.player.TvPlaybackFragment
import tv.vhx.tv.presenter.CardPresenter

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvDetailsTest {

    @get:Rule val compose = createEmptyComposeRule()

    @After
    fun close() = Screens.close()

    private val server get() = TestVHXApplication.server!!

    /** Waits for [text]; each poll asks for a layout pass, as a display's frames would (Robolectric lays out only when asked). */
    private fun Activity.waitFor(text: String, millis: Long = 20_000) =
        compose.waitUntil(millis) { window.decorView.requestLayout(); Screens.settle(50); text in Screens.visibleText(window.decorView) }

    /** Presses what shows [text] (a button, or the card whose title it is), as the remote's OK would. */
    private fun Activity.click(text: String) = Screens.press(this, text)

    private fun TvHomeActivity.openGrid(collectionId: Long): TvItemsGridFragment =
        TvItemsGridFragment.newInstance(null, Screen.NONE, ContentType.Collection(collectionId), false).also { navigateToFragment(it); Screens.settle(500) }

    private fun TvItemsGridFragment.titles(): List<String> =
        (adapter as PagingObjectAdapter<*>).items.map { (it as CardPresenter.CardItem.Item).itemContext.item.title.orEmpty() }

    private fun launchTv(): TvHomeActivity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER) as TvHomeActivity

    private fun focused(): String = compose.onNode(isFocused()).fetchSemanticsNode().config
        .getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    /** J36: a series card opens its details with a row of episodes per season under them; an episode card opens the
     *  episode's details, whose sign-in action asks the signed-out viewer to sign in. */
    @Test
    fun seriesCardShowsSeasonsAndEpisodesAndAnEpisodeAsksSignedOutViewerToSignIn() {
        val tv = launchTv()
        tv.waitFor("The Long Road")
        compose.onAllNodesWithText("The Long Road")[0].performSemanticsAction(SemanticsActions.OnClick)
        tv.waitFor("The Last Town")
        assertEquals(listOf("Season 1", "Coastline", "Switchbacks", "Season 2", "High Desert", "The Last Town"),
            Screens.visibleText(tv.window.decorView).dropWhile { it != "Season 1" })

        tv.click("High Desert")
        tv.waitFor("Heat, dust and a broken radiator.")
        tv.click(tv.getString(R.string.tv_details_action_sign_in))
        tv.waitFor(tv.getString(R.string.subscription_continue_button))
    }

    /** J38: "view all" opens the row's grid and pages in the rest; an item put on My List from its details shows in the -2 grid. */
    @Test
    fun viewAllPagesInTheRowAndMyListShowsWhatDetailsAdded() {
        TestVHXApplication.signInViewer()
        val row = server.catalogue.categories.getValue(22).getAsJsonArray("items")
        repeat(6) { listOf("video:101", "video:102", "video:103", "video:104", "video:105").forEach { row.add(JsonPrimitive(it)) } }
        val tv = launchTv()
        tv.waitFor("Season Three: First Look")
        compose.onNodeWithText("Season Three: First Look").requestFocus()
        val viewAll = tv.getString(R.string.tv_explore_view_all)
        var presses = 0
        while (focused() != viewAll && presses++ < 12) {
            tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT))
            tv.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT))
            Screens.settle(300)
        }
        compose.onNode(isFocused()).performSemanticsAction(SemanticsActions.OnClick)
        compose.waitUntil(20_000) {
            Screens.settle(50)
            ((tv.supportFragmentManager.findFragmentById(R.id.tv_home_content) as? TvItemsGridFragment)?.adapter?.size() ?: 0) == 35
        }

        tv.click("Coastline")
        tv.waitFor(tv.getString(R.string.tv_details_action_my_list_add))
        tv.click(tv.getString(R.string.tv_details_action_my_list_add))
        tv.waitFor(tv.getString(R.string.tv_details_action_my_list_remove))
        // Back on the grid, whose view is made again, a card still opens its details.
        tv.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(20_000) { Screens.settle(50); tv.getString(R.string.tv_details_action_my_list_remove) !in Screens.visibleText(tv.window.decorView) }
        tv.click("Coastline")
        tv.waitFor(tv.getString(R.string.tv_details_action_my_list_remove))
        val myList = tv.openGrid(-2)
        compose.waitUntil(20_000) { Screens.settle(50); myList.titles() == listOf("Coastline") }
    }

    /** J37: watch plays the video (its position advances); leaving stores the resume point, shown in the -1 grid. */
    @Test
    fun watchPlaysAndLeavingStoresTheResumePointShownInContinueWatching() {
        TestVHXApplication.registerH264Decoder()
        TestVHXApplication.signInViewer()
        val tv = launchTv()
        tv.waitFor("Switchbacks")
        compose.onAllNodesWithText("Switchbacks")[0].performSemanticsAction(SemanticsActions.OnClick)
        tv.waitFor(tv.getString(R.string.tv_details_action_watch))
        tv.click(tv.getString(R.string.tv_details_action_watch))

        val player = (tv.supportFragmentManager.findFragmentById(R.id.tv_home_content) as TvPlaybackFragment).player!!
        Screens.advance(1500)
        val start = player.currentPosition
        Screens.advance(1500)
        assertTrue("position ${player.currentPosition} after $start", player.currentPosition > start)

        tv.onBackPressedDispatcher.onBackPressed()
        Screens.settle(1500)
        val stored = server.accounts.customers.getValue(501).profile(0)!!.playStates[102L]
        assertTrue(stored!!.timecode > 0)
        val continueWatching = tv.openGrid(-1)
        compose.waitUntil(20_000) { Screens.settle(50); continueWatching.titles() == listOf("Switchbacks") }
    }

    /** J36: an upcoming live event's details show "Watch live" once the stand-in server says it has started. */
    @Test
    fun liveEventShowsWatchLiveOnceTheServerSaysItStarted() {
        TestVHXApplication.signInViewer()
        val tv = launchTv()
        tv.waitFor("The Long Road")
        tv.navigateToFragment(TvItemDetailsFragment.newInstance(ItemContext(BrandInteractor.siteApiClient.liveEvent(61).get(REMOTE).blockingFirst())))
        tv.waitFor(tv.getString(R.string.tv_details_action_my_list_add))
        val watchLive = tv.getString(R.string.tv_details_action_watch_live)
        assertFalse(watchLive in Screens.visibleText(tv.window.decorView))

        server.setLiveEventStatus(61, "started")
        // The details poll the status every 20 s.
        tv.waitFor(watchLive, 60_000)
    }
}
