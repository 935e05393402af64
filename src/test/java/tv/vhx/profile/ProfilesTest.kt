package tv.vhx.profile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.AccessibilityAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tv.vhx.R
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.browse.BrowseFragment
import tv.vhx.home.HomeActivity
import tv.vhx.settings.DeleteAccountTest
import tv.vhx.stubs.server.Profile
import tv.vhx.ui.subscription.utils.LineEditText

/** J15-J22: viewer profiles on a phone, started as a user would with profiles on. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    /** The profile screens are Compose: the rule runs their effects and frames on the test's clock. */
    @get:Rule val compose = createEmptyComposeRule()
    private val server get() = TestVHXApplication.server!!
    private val vera get() = server.accounts.byEmail(EMAIL)!!
    private val preferences get() = VHXApplication.preferences
    private var linked: ActivityController<HomeActivity>? = null

    /** The site has profiles on (an earlier run's site config left the flag set); the seed viewer is signed in. */
    @Before
    fun signInWithProfilesOn() {
        server.consent.profilesEnabled = true
        preferences.userProfilesActive = true
        TestVHXApplication.signInViewer()
        preferences.userEmail = EMAIL
    }

    @After
    fun close() {
        Screens.close()
        linked?.pause()?.stop()?.destroy()
    }

    /** Starts from the launcher, or from a link when [intent] is given. */
    private fun start(intent: Intent? = null): HomeActivity =
        if (intent == null) Screens.launch() as HomeActivity
        else Robolectric.buildActivity(HomeActivity::class.java, intent).setup().also { linked = it }.get()

    private fun startOnWhosWatching() = start().also { waitFor("who's watching") { vera.profiles.all { shown(it.name) } } }

    /** J15 */
    @Test
    fun whosWatchingListsTheServersProfilesAndSwitching() {
        startOnWhosWatching()
        assertTrue(texts().toString(), listOf("Who's watching?", "Vera", "Kids").all(::shown))
        click("Kids")
        waitFor("switch") { "Who's watching?" !in texts() && preferences.sessionOAuthToken != null }
        assertEquals("1", preferences.activeViewerProfileId)
        assertTrue(preferences.activeProfileKidsMode)
        assertEquals(1, server.accounts.profileIndexOf(preferences.sessionOAuthToken!!.accessToken))
    }

    /** J15: signing in through the welcome gate shows who's watching. */
    @Test
    fun signingInThroughTheGateShowsWhosWatching() {
        VHXApplication.signOut()
        val home = start()
        fun <T : View> view(id: Int): T = waitFor("view $id") { Screens.advance(100); home.findViewById<View>(id)?.isShown == true }.let { home.findViewById(id) }
        view<View>(R.id.start_sign_in_button).performClick()
        view<LineEditText>(R.id.signin_email).editText!!.setText(EMAIL)
        view<View>(R.id.signin_continue).performClick()
        view<EditText>(R.id.sign_in_password_field).setText("road-trip-1")
        view<View>(R.id.sign_in_password_button).performClick()
        waitFor("who's watching") { Screens.advance(100); listOf("Who's watching?", "Vera", "Kids").all(::shown) }
    }

    /** J15: at first start the main profile counts as active; choosing it, though it has a PIN, opens it. */
    @Test
    fun choosingTheLockedMainProfileAtFirstStartOpensIt() {
        val home = startOnWhosWatching()
        click("Vera")
        waitFor("browse") { home.supportFragmentManager.run { backStackEntryCount == 0 && findFragmentById(R.id.home_content) is BrowseFragment } }
    }

    /** J16 */
    @Test
    fun addProfileAfterTheEmailedCode() {
        vera.askVerification = true
        startOnWhosWatching()
        click("Add profile")
        click("Email me a code")
        type("000000")
        click("Verify")
        waitFor("refusal") { "That PIN isn't right. Please try again." in texts() }
        assertEquals(2, vera.profiles.size)
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        waitFor("the new profile's form") { shown("Only shows titles made for kids.") }
        type("Theo")
        click("Save")
        waitFor("Theo listed") { shown("Theo") }
        assertEquals(listOf("Vera", "Kids", "Theo"), vera.profiles.map { it.name })
    }

    /** J17 and J20: rename, another avatar from the picker, kids mode; then delete. */
    @Test
    fun editRenamesGivesAnotherAvatarMakesAKidsProfileAndDeletes() {
        vera.profiles += Profile(vera, 2, "Sam", 1, false, null, false)
        startOnWhosWatching()
        click("Edit")
        click("Sam")
        click("Sam")
        click("Select an icon")
        type("Samira")
        act("the kids switch", SemanticsActions.OnClick, { SemanticsProperties.ToggleableState in it.config }) { it() }
        click("Done")
        waitFor("saved") { vera.profile(2)!!.name == "Samira" }
        with(vera.profile(2)!!) { assertEquals(listOf("Samira", "true", "6"), listOf(name, "$childMode", "$imageId")) }

        click("Edit")
        click("Samira")
        click("Delete profile")
        click("Delete profile")
        click("Email me a code")
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        waitFor("deleted") { vera.profile(2) == null && "Samira" !in texts() }
    }

    /** J15 on a tablet: a row of the icon picker holds as many icons as its width fits (all four classics here). */
    @Test
    @Config(qualifiers = "w702dp-h1000dp-mdpi")
    fun iconPickerRowsFillTheTabletWidth() {
        vera.profiles += Profile(vera, 2, "Sam", 1, false, null, false)
        startOnWhosWatching()
        click("Edit")
        click("Sam")
        click("Sam")
        waitFor("the icons") { nodes().count { it.says("Select an icon") } == 6 }
        val tops = nodes().filter { it.says("Select an icon") }.map { it.boundsInRoot.top }
        assertEquals(4, tops.count { it == tops.min() })
    }

    /** J18 */
    @Test
    fun pinLockIsSetAfterVerification() {
        vera.profiles += Profile(vera, 2, "Sam", 1, false, null, false)
        startOnWhosWatching()
        click("Edit")
        click("Sam")
        click("Profile lock")
        click("Email me a code")
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        click("Create PIN lock")
        type("1357")
        submit()
        waitFor("PIN set") { vera.profile(2)!!.pin == "1357" }
    }

    /** J18: after the PIN is removed the lock screen offers to create one again. */
    @Test
    fun removingThePinShowsTheCreatePinState() {
        startOnWhosWatching()
        click("Edit")
        click("Vera")
        type("2468")
        repeat(2) {
            click("Profile lock")
            click("Email me a code")
            type(server.accounts.emailedCode(EMAIL)!!)
            click("Verify")
            if (it == 0) click("Remove PIN")
        }
        waitFor("create PIN") { vera.profile(0)!!.pin == null && shown("Create PIN lock") }
    }

    /** J19: a locked profile refuses a wrong PIN and opens with the right one. */
    @Test
    fun lockedProfileRefusesAWrongPinAndOpensWithTheRightOne() {
        preferences.activeViewerProfileId = "1"
        startOnWhosWatching()
        click("Vera")
        type("1111")
        waitFor("refusal: the PIN entry cleared for another try") { pinEntry() == "" }
        assertEquals("1", preferences.activeViewerProfileId)
        type("2468")
        waitFor("opened") { preferences.activeViewerProfileId == "0" }
    }

    /** J19: forgot PIN sets a new one by the e-mailed code. */
    @Test
    fun forgotPinSetsANewOneByTheEmailedCode() {
        preferences.activeViewerProfileId = "1"
        startOnWhosWatching()
        click("Vera")
        click("Forgot PIN?")
        click("Email me a code")
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        click("Change PIN")
        type("9753")
        submit()
        waitFor("new PIN") { vera.profile(0)!!.pin == "9753" }
    }

    /** J21 */
    @Test
    fun kidsProfileMeetsTheContentGate() {
        preferences.activeProfileKidsMode = true
        ProfileSelectionSession.onProfileSelected()
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://streamco.example/videos/101")))
        waitFor("gate") { "This title isn't available on a kids profile" in texts() }
        click("Switch profile")
        waitFor("who's watching") { "Who's watching?" in texts() }
    }

    /** J22 */
    @Test
    fun settingsStripShowsTheActiveProfile() {
        ProfileSelectionSession.onProfileSelected()
        preferences.activeViewerProfileId = "1"
        val home = start()
        DeleteAccountTest.click(home.window.decorView, "Profile")
        waitFor("strip") { texts().indexOf("Kids") in 0 until texts().indexOf("Vera") }
    }

    /** Waits, at most Screens.WAIT, for [condition]; fails naming [what] and what is shown. */
    private fun waitFor(what: String, condition: () -> Boolean) = try {
        compose.waitUntil(Screens.WAIT) { Screens.settle(20); runCatching(condition).getOrDefault(false) }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what not reached; shown: ${texts()}")
    }

    /** Every shown window's Compose nodes (activity and dialogs), merged as a user sees them, top last. */
    private fun nodes(): List<SemanticsNode> {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
        return views.flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when {
        !view.isShown -> emptyList()
        view is ViewRootForTest -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Whether the node shows [text], as a label or as the description of an image (profile avatars). */
    private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
        config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)

    private fun pinEntry() = nodes().last { SemanticsActions.SetText in it.config }.config.getOrNull(SemanticsProperties.EditableText)?.text

    private fun shown(text: String) = nodes().any { it.says(text) }

    private fun texts(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

    /** Runs [action] of the last shown node that [match]es, once one is shown. */
    private fun <T : Function<Boolean>> act(what: String, action: SemanticsPropertyKey<AccessibilityAction<T>>, match: (SemanticsNode) -> Boolean = { true }, run: (T) -> Unit) {
        waitFor(what) { nodes().any { action in it.config && match(it) } }
        run(nodes().last { action in it.config && match(it) }.config[action].action!!)
        compose.waitForIdle()
    }

    /** Taps the last shown node that says [text]. */
    private fun click(text: String) = act("\"$text\"", SemanticsActions.OnClick, { it.says(text) }) { it() }

    /** Types into the last shown text field. */
    private fun type(text: String) = act("a text field", SemanticsActions.SetText) { it(AnnotatedString(text)) }

    /** Presses the keyboard's action key on the last shown text field. */
    private fun submit() = act("a text field", SemanticsActions.OnImeAction) { it() }

    private companion object {
        const val EMAIL = "viewer@streamco.example"
    }
}
