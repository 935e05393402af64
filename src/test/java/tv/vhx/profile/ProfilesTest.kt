package tv.vhx.profile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import kotlinx.coroutines.launch
import tv.vhx.util.SiteConfigFetchedState
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.home.HomeActivity
import tv.vhx.stubs.server.Profile

/** J15, J16, J19, J21, J22: viewer profiles on a phone, started as a user would with profiles on. */
@RunWith(RobolectricTestRunner::class)
class ProfilesTest {

    private val server get() = TestVHXApplication.server!!
    private val vera get() = server.accounts.byEmail(EMAIL)!!

    @Before
    fun signInWithProfilesOn() {
        server.consent.profilesEnabled = true
        val config = VHXApplication.scope.launch { SiteConfigFetchedState.await() }
        while (!config.isCompleted) Screens.settle(50)
        ProfileSelectionSession.reset()
        val token = server.accounts.signIn(EMAIL)
        with(VHXApplication.preferences) {
            privateOAuthToken = OAuthToken(token.access, token.refresh)
            userId = "501"
            userEmail = EMAIL
            userProfilesActive = true
        }
    }

    private fun start(intent: Intent? = null): HomeActivity =
        Robolectric.buildActivity(HomeActivity::class.java, intent).setup().get().also { Screens.settle(4000) }

    @Test
    fun whosWatchingListsTheServersProfilesAndSwitching() {
        val home = start()
        assertTrue(texts().toString(), texts().containsAll(listOf("Who's watching?", "Vera", "Kids")))
        click("Kids")
        Screens.settle(2500)
        assertEquals("1", VHXApplication.preferences.activeViewerProfileId)
        assertTrue(VHXApplication.preferences.activeProfileKidsMode)
        assertEquals(1, server.accounts.profileIndexOf(VHXApplication.preferences.sessionOAuthToken!!.accessToken))
        assertFalse("Who's watching?" in texts())
        assertTrue(home.supportFragmentManager.backStackEntryCount == 0)
    }

    @Test
    fun addProfileAfterTheEmailedCode() {
        vera.askVerification = true
        start()
        click("Add profile")
        click("Email me a code")
        type("000000")
        click("Verify")
        assertTrue("That PIN isn't right. Please try again." in texts())
        assertEquals(2, vera.profiles.size)

        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        type("Theo")
        click("Save")
        Screens.settle(4000)
        assertEquals(listOf("Vera", "Kids", "Theo"), vera.profiles.map { it.name })
        assertTrue(texts().toString(), "Theo" in texts())
    }

    @Test
    fun lockedProfileRefusesAWrongPinAndOpensWithTheRightOne() {
        VHXApplication.preferences.activeViewerProfileId = "1"
        start()
        click("Vera")
        type("1111")
        assertTrue("That PIN isn't right. Please try again." in texts())
        assertEquals("1", VHXApplication.preferences.activeViewerProfileId)

        type("2468")
        Screens.settle(2500)
        assertEquals("0", VHXApplication.preferences.activeViewerProfileId)
    }

    @Test
    fun forgotPinSetsANewOneByTheEmailedCode() {
        VHXApplication.preferences.activeViewerProfileId = "1"
        start()
        click("Vera")
        click("Forgot PIN?")
        click("Email me a code")
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        click("Change PIN")
        type("9753")
        submit()
        Screens.settle(1000)
        assertEquals("9753", vera.profile(0)!!.pin)
    }

    @Test
    fun kidsProfileMeetsTheContentGate() {
        VHXApplication.preferences.activeProfileKidsMode = true
        ProfileSelectionSession.onProfileSelected()
        start(Intent(Intent.ACTION_VIEW, Uri.parse("https://streamco.example/videos/101")))
        assertTrue("This title isn't available on a kids profile" in texts())
        click("Switch profile")
        Screens.settle(1500)
        assertTrue(texts().toString(), "Who's watching?" in texts())
    }

    @Test
    fun settingsStripShowsTheActiveProfile() {
        ProfileSelectionSession.onProfileSelected()
        VHXApplication.preferences.activeViewerProfileId = "1"
        val home = start()
        tv.vhx.settings.DeleteAccountTest.click(home.window.decorView, "Profile")
        Screens.settle(1000)
        val shown = texts()
        assertTrue(shown.toString(), shown.indexOf("Kids") in 0 until shown.indexOf("Vera"))
    }

    @Test
    fun editRenamesGivesAnotherAvatarMakesAKidsProfileAndDeletes() {
        vera.profiles += Profile(vera, 2, "Sam", 1, false, null, false)
        start()
        click("Edit")
        click("Sam")
        click("Sam")
        Screens.settle(4000)
        click("Select an icon")
        type("Samira")
        nodes().first { SemanticsProperties.ToggleableState in it.config }.config[SemanticsActions.OnClick].action!!.invoke()
        click("Done")
        Screens.settle(1000)
        with(vera.profile(2)!!) { assertEquals(listOf("Samira", "true", "6"), listOf(name, "$childMode", "$imageId")) }

        click("Edit")
        click("Samira")
        click("Delete profile")
        click("Delete profile")
        click("Email me a code")
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        assertNull(vera.profile(2))
        assertFalse("Samira" in texts())
    }

    @Test
    fun pinLockIsSetAfterVerification() {
        vera.profiles += Profile(vera, 2, "Sam", 1, false, null, false)
        start()
        click("Edit")
        click("Sam")
        click("Profile lock")
        click("Email me a code")
        type(server.accounts.emailedCode(EMAIL)!!)
        click("Verify")
        click("Create PIN lock")
        type("1357")
        submit()
        assertEquals("1357", vera.profile(2)!!.pin)
    }

    companion object {
        private const val EMAIL = "viewer@streamco.example"

        /** Every window's Compose nodes (activity and dialogs), merged as a user sees them. */
        fun nodes(): List<SemanticsNode> {
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            @Suppress("UNCHECKED_CAST")
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
            return views.filter { it.isShown }.flatMap(::composeRoots).flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }
        }

        private fun composeRoots(view: View): List<ViewRootForTest> = when {
            !view.isShown -> emptyList()
            view is ViewRootForTest -> listOf(view)
            view is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
            else -> emptyList()
        }

        private fun SemanticsNode.says(text: String) = config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)

        fun texts(): List<String> = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }

        /** Taps the last shown node that says [text] and can be tapped. */
        fun click(text: String) {
            val node = nodes().lastOrNull { it.says(text) && SemanticsActions.OnClick in it.config } ?: error("\"$text\" is not shown: ${texts()}")
            node.config[SemanticsActions.OnClick].action!!.invoke()
            Screens.settle(800)
        }

        /** Presses the keyboard's action key on the last shown text field. */
        fun submit() {
            nodes().last { SemanticsActions.OnImeAction in it.config }.config[SemanticsActions.OnImeAction].action!!.invoke()
            Screens.settle(1000)
        }

        /** Types into the last shown text field. */
        fun type(text: String) {
            val field = nodes().last { SemanticsActions.SetText in it.config }
            field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
            Screens.settle(1000)
        }
    }
}
