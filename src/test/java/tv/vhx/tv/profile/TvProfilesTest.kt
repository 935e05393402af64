/*
 * Exercises the TV profile picker: adding and renaming profiles, choosing one, and unlocking one
 * with a PIN. Profiles are switched on in both the server's consent and the local preferences
 * before the viewer is signed in. Steps go through Compose semantics, either by clicking a node or
 * by giving it focus and sending DPAD_CENTER down and up as the remote's OK. After each step,
 * waitFor polls until the expected text or state appears. Results are checked in the preferences
 * and in the server's accounts, both read through getters.
 */
package tv.vhx.tv.profile

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasRequestFocusAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.requestFocus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken

/** J40: TV profiles, started from the TV launcher with profiles on and the seed viewer signed in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class TvProfilesTest {

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Both are getters, so each read takes the current server and preferences.
     */
    private val server get() = TestVHXApplication.server!!
    private val preferences get() = VHXApplication.preferences

    /**
     * Runs before each test. Both flags are set before signInViewer, so the sign-in happens with
     * profiles already on.
     */
    @Before
    fun signInWithProfilesOn() {
        server.consent.profilesEnabled = true
        preferences.userProfilesActive = true
        TestVHXApplication.signInViewer()
    }

    @After
    fun close() = Screens.close()

    /**
     * runCatching turns a throw from the condition, such as a node lookup on a screen that is
     * still changing, into false. The poll therefore keeps waiting until Screens.WAIT runs out
     * instead of failing early.
     */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(Screens.WAIT) { Screens.settle(20); runCatching(condition).getOrDefault(false) }

    /**
     * True when at least one node shows the text. Unlike onNodeWithText, it does not fail when
     * there are none or several.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun choose(name: String) {
        waitFor { shown("Who's watching?") && shown(name) }
        // Picks the node whose content description is the name and that also has a click action.
        compose.onNode(hasContentDescription(name) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Presses OK on the remote with focus on the number pad's [digit] key. */
    private fun Activity.enter(digits: String) = digits.forEach { digit ->
        compose.onNode(hasAnyChild(hasText("$digit")) and hasRequestFocusAction()).requestFocus()
        // OK is sent as key down and key up, and waitForIdle then lets the digit be taken before
        // the next key gets focus.
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER))
        compose.waitForIdle()
    }

    /** Presses OK on the remote with focus on the first node [matching]: key down, then key up. */
    private fun Activity.press(matching: SemanticsMatcher, index: Int = 0) {
        // index picks among several matches; the default of 0 takes the first.
        compose.onAllNodes(matching)[index].requestFocus()
        // waitForIdle after each event, so the key up reaches a screen that has handled the key
        // down.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_DPAD_CENTER)); compose.waitForIdle() }
    }

    private fun Activity.typeAndPressDone(text: String) {
        // onNode fails if more than one node can set text, so this needs exactly one text field on
        // screen.
        compose.onNode(hasSetTextAction()).performTextReplacement(text)
        press(hasAnyChild(hasText("Done")) and hasRequestFocusAction())
    }

    @Test
    fun aProfileIsAddedAndOneEditedFromThePicker() {
        val tv = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        waitFor { shown("Who's watching?") && shown("Kids") }
        // The last clickable node on the picker starts adding a profile.
        compose.onAllNodes(hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shown("Only shows titles made for kids.") }
        tv.typeAndPressDone("Theo")
        waitFor { shown("Who's watching?") && shown("Theo") }
        // The second node that takes focus but has no click action opens Manage profile, where the
        // rename is typed.
        tv.press(hasRequestFocusAction() and !hasClickAction(), index = 1)
        waitFor { shown("Manage profile") }
        tv.typeAndPressDone("Juniors")
        waitFor { shown("Who's watching?") && shown("Juniors") }
        // Checks the order of the server's profile list: Vera, then the renamed profile, then the
        // new Theo.
        assertEquals(listOf("Vera", "Juniors", "Theo"), server.accounts.byEmail("viewer@streamco.example")!!.profiles.map { it.name })
    }

    @Test
    fun pickerListsTheProfilesAndChoosingOneSwitches() {
        Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        choose("Kids")
        // Profile ids are strings in the preferences. Choosing Kids sets "1", and the server must
        // also map the new token to profile index 1.
        waitFor { preferences.activeViewerProfileId == "1" && !shown("Who's watching?") }
        assertEquals(1, server.accounts.profileIndexOf(preferences.sessionOAuthToken!!.accessToken))
    }

    @Test
    fun lockedProfileRefusesAWrongPinAndSwitchesWithTheRightOneRevokingTheOldToken() {
        // Starts signed in as profile 1 with a token made on the server, so switching to Vera has
        // an old token to replace.
        val kids = server.accounts.signIn("viewer@streamco.example", 1)
        preferences.sessionOAuthToken = OAuthToken(kids.access, kids.refresh)
        preferences.activeViewerProfileId = "1"
        val tv = Screens.launch(Intent.CATEGORY_LEANBACK_LAUNCHER)
        choose("Vera")
        waitFor { shown("Enter the PIN for Vera") }
        tv.enter("1111")
        waitFor { shown("That PIN isn't right. Please try again.") }
        // The wrong PIN leaves profile 1 active.
        assertEquals("1", preferences.activeViewerProfileId)
        tv.enter("2468")
        waitFor { preferences.activeViewerProfileId == "0" && !shown("Who's watching?") }
        assertEquals(0, server.accounts.profileIndexOf(preferences.sessionOAuthToken!!.accessToken))
        // After the switch, the new token belongs to profile 0 and the old one maps to no profile,
        // so profileIndexOf returns null for it.
        assertNull(server.accounts.profileIndexOf(kids.access))
    }
}
