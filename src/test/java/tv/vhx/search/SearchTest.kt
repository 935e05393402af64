/*
 * Drives the search tab of HomeActivity under Robolectric, reading and acting on the screen only
 * through the Compose semantics tree. onSearchTab builds the activity, switches to the search tab,
 * waits for a text field, runs the test body and tears the activity down in a finally block, even
 * after a failed assertion. The other helpers go through waitFor, which keeps checking until its
 * condition holds or Screens.WAIT runs out.
 */
package tv.vhx.search

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.collection.CollectionFragment
import tv.vhx.home.HomeActivity
import tv.vhx.home.HomeTabBarFragment.HomeTabBarItem

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    /**
     * An empty rule sets no content itself, so node queries only work once HomeActivity has been
     * built and has composed its screen.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** J9: a word finds the seed catalogue's videos and collection, a filter narrows them, a collection opens its page. */
    @Test
    fun searchFindsFiltersAndOpensACollection() = onSearchTab { home ->
        type("road")
        // Each of the five titles must be reachable by scrolling the results, which shows that
        // "road" matched every one of them.
        titles.forEach(::scrollTo)

        compose.onNodeWithText("Filters").performClick()
        scrollTo("2025")
        compose.onNodeWithText("2025").performClick()
        // Back closes the filter screen. The wait then needs both conditions: "Coastline" gone and
        // "High Desert" still there.
        home.onBackPressedDispatcher.onBackPressed()
        waitFor { "Coastline" !in shown() && "High Desert" in shown() }
        // Only section headers and known titles are kept, so with the filter on the list must
        // read: the Videos header, then two videos, and no Collections header.
        assertEquals(listOf("Videos", "High Desert", "The Last Town"), shown().filter { it in listOf("Videos", "Collections") || it in titles })

        // The "(1)" in the label shows that exactly one filter is active.
        compose.onNodeWithText("Filters (1)").performClick()
        waitForText("Clear all")
        compose.onNodeWithText("Clear all").performClick()
        home.onBackPressedDispatcher.onBackPressed()
        scrollTo("The Long Road")
        compose.onNodeWithText("The Long Road").performClick()
        // The collection counts as opened when the home container holds a CollectionFragment,
        // whatever text is on screen.
        waitFor { home.supportFragmentManager.findFragmentById(R.id.home_content) is CollectionFragment }
    }

    /** J9: a query that matches nothing shows no results; the recent searches list the last queries, newest first. */
    @Test
    fun noMatchesAndRecentSearches() = onSearchTab {
        type("road")
        waitForText("Coastline")
        type("zzzz")
        waitForText("No results for \"zzzz\"")
        assertFalse(shown().contains("Coastline"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        waitForText("Recent searches")
        // dropWhile skips everything before the header, and take(3) keeps the header plus the next
        // two entries. So "zzzz" before "road" checks that the newest search comes first.
        assertEquals(listOf("Recent searches", "zzzz", "road"), shown().dropWhile { it != "Recent searches" }.take(3))
    }

    private val titles = listOf("Coastline", "Switchbacks", "High Desert", "The Last Town", "The Long Road")

    /**
     * performScrollToNode throws while the list or the item is not there yet. runCatching turns
     * that into false, so waitFor tries again.
     */
    private fun scrollTo(text: String) = waitFor { runCatching { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess }

    private fun onSearchTab(block: (HomeActivity) -> Unit) {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        try {
            controller.get().tabBarFragment.selectTabItem(HomeTabBarItem.SEARCH)
            waitFor { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            block(controller.get())
        } finally {
            // Runs the lifecycle down in order, so the activity is destroyed before the next test.
            controller.pause().stop().destroy()
            Screens.settle(200)
        }
    }

    private fun type(text: String) = compose.onNode(hasSetTextAction()).run { performTextClearance(); performTextInput(text) }

    /**
     * An empty substring matches every node that has text. A node may hold several text entries,
     * and they are flattened into one list in tree order.
     */
    private fun shown() = compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }.map { it.text }

    private fun waitForText(text: String) = waitFor { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * A condition that throws counts as false and is checked again until the timeout, instead of
     * failing the test.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(Screens.WAIT) { Screens.settle(20); runCatching(condition).getOrDefault(false) }
}
