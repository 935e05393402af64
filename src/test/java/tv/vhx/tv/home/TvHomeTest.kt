package tv.vhx.tv.home

import android.content.Intent
import android.view.View
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import org.junit.Assert.assertEquals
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
@Config(qualifiers = "television")
@OptIn(ExperimentalTestApi::class)
class TvHomeTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        Screens.settle(50)
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun tvHomeShowsTheHubsAndRowsOfTheSeedCatalogue() {
        Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        waitFor("Coastline")
        listOf("Home", "Kids", "New Episodes", "Staff Picks", "The Long Road", "Season Three: First Look")
            .forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(2, compose.onAllNodesWithText("Movies").fetchSemanticsNodes().size)
    }

    @Test
    fun focusMovesAlongARowAndToTheNextHub() {
        Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        waitFor("Season Three: First Look")
        compose.onNodeWithText("Season Three: First Look").requestFocus()
        compose.onNodeWithText("Season Three: First Look").performKeyInput { pressKey(Key.DirectionRight) }
        compose.onNodeWithText("The Last Town").assertIsFocused()

        compose.onNodeWithText("Kids").requestFocus()
        waitFor("Staff Picks")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("New Episodes").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Staff Picks").assertExists()
    }

    @Test
    fun errorScreenShowsWhileTheServerIsDownAndRetryLoads() {
        val server = TestVHXApplication.server!!
        val port = server.port
        server.stop()
        val activity = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        Screens.settle(1000)
        val retry = activity.findViewById<View>(R.id.retryButton)
        assertTrue(retry.isShown)

        server.start(port)
        retry.performClick()
        waitFor("Coastline")
        Screens.settle()
        assertEquals(null, activity.findViewById<View>(R.id.retryButton))
    }
}
