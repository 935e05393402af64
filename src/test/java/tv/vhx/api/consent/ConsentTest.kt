/*
 * Drives the cookie-consent UI of the phone and TV home screens through Compose semantics. Each
 * case first resets device and controller state to a fresh install (newInstall). It then opens the
 * screen, makes a choice, and checks three results: the SDK map ConsentController publishes, the
 * key written to the cookie_policy preferences, and the choice the ApiServer stores under the
 * signed-in user. Activities are built directly, and the empty Compose rule finds their Compose
 * roots.
 */
package tv.vhx.api.consent

import android.app.Activity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performFirstLinkClick
import androidx.compose.ui.text.LinkAnnotation
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.vhx.Screens
import tv.vhx.TestVHXApplication
import tv.vhx.VHXApplication
import tv.vhx.api.analytics.AnalyticsClient
import tv.vhx.api.models.authentication.OAuthToken
import tv.vhx.home.HomeActivity
import tv.vhx.tv.home.TvHomeActivity
import tv.vhx.util.SiteConfigFetchedState

@RunWith(RobolectricTestRunner::class)
class ConsentTest {

    /**
     * An empty rule starts no activity itself; it finds the Compose content of the activities that
     * using() builds.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val server get() = TestVHXApplication.server!!
    /**
     * Matches nodes whose semantics role is Switch. The tests click these by index.
     */
    private val switches = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch)

    /** A new install: nothing chosen on the device, consent state as a new process has it. */
    private fun newInstall(region: String = "EU") {
        // Clears the stored choice and signs out, so the banner shows as it does on first start.
        VHXApplication.context.getSharedPreferences("cookie_policy", 0).edit().clear().commit()
        VHXApplication.preferences.userId = null
        VHXApplication.preferences.privateOAuthToken = null
        // ConsentController keeps these fields between tests in the same run, so they are reset
        // through reflection to their first-start values.
        mapOf("isInitialized" to false, "localPreferences" to null, "preferencesStoredOnBackend" to false, "nativeConsentType" to null)
            .forEach { (name, value) -> ConsentController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(ConsentController, value) }
        // Clearing the fetch forces the site config to be read again, so the banner settings set
        // on the server below take effect.
        SiteConfigFetchedState::class.java.getDeclaredField("fetch").apply { isAccessible = true }.set(SiteConfigFetchedState, null)
        server.consent.bannerEnabled = true
        server.consent.region = region
    }

    /**
     * The activity is destroyed even when body throws, so its Compose root is gone before the next
     * iteration's lookups.
     */
    private fun <T : Activity> using(activity: Class<T>, body: () -> Unit) {
        val controller = Robolectric.buildActivity(activity).setup()
        try { body() } finally { controller.pause().stop().destroy() }
    }

    /**
     * Each poll runs the main looper for 20 ms, so posted work can finish. runCatching counts a
     * lookup that throws as not ready yet instead of failing the wait.
     */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(Screens.WAIT) { Screens.settle(20); runCatching(condition).getOrDefault(false) }

    private fun click(text: String) {
        // onNodeWithText fails at once when no node matches, and also when several do, so this
        // waits until the text is present first.
        waitUntil { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Signs the account in with an access token only and returns its id as a string, ready for the
     * "user:" key on the server.
     */
    private fun signIn(email: String): String {
        val id = server.accounts.byEmail(email)!!.id.toString()
        VHXApplication.preferences.userId = id
        VHXApplication.preferences.privateOAuthToken = OAuthToken(server.accounts.signIn(email).access)
        return id
    }

    /** The SDK map once the choice ([facebook], [segment]) is applied, after checking it was stored on the device; the status before the choice is Ready too. */
    private fun sdksAfterChoice(facebook: Boolean, segment: Boolean? = null): Map<String, Boolean> {
        // Waits until the status is Ready with the expected FACEBOOK value. SEGMENT is checked
        // only when segment is non-null.
        waitUntil { (ConsentController.sdkStatus.value as? SdkStatusState.Ready)?.sdks?.let { it[ConsentKey.FACEBOOK] == facebook && (segment == null || it[ConsentKey.SEGMENT] == segment) } == true }
        // The choice must also be written to the device's cookie_policy preferences under this
        // key.
        assertEquals(true, VHXApplication.context.getSharedPreferences("cookie_policy", 0).contains("local_consent_prefs.advertising"))
        return (ConsentController.sdkStatus.value as SdkStatusState.Ready).sdks
    }

    private fun storedOnServer(userId: String): Map<String, Boolean> {
        // The server keys choices as "user:" plus the id. The second half of the stored pair is
        // the category map.
        waitUntil { server.consent.choices.containsKey("user:$userId") }
        return server.consent.choices.getValue("user:$userId").second
    }

    @Test
    fun phoneBannerStoresAcceptRejectCustomiseAndUsOptOut() {
        // Each button paired with the category map the server should store after it. For
        // Customize, the expected map is the one produced by clicking switch 1 once.
        val choices = listOf(
            "Accept all" to mapOf("essential" to true, "analytics" to true, "advertising" to true),
            "Reject all" to mapOf("essential" to true, "analytics" to false, "advertising" to false),
            "Customize" to mapOf("essential" to true, "analytics" to true, "advertising" to false),
        )
        // One account per choice, indexed by i. Each iteration then stores under its own "user:"
        // key and never reads an earlier iteration's entry.
        val users = listOf("free@streamco.example", "magic@streamco.example", "viewer@streamco.example")
        choices.forEachIndexed { i, (button, expected) ->
            newInstall()
            using(HomeActivity::class.java) {
                click(button)
                if (button == "Customize") {
                    // All three category switches must be composed before switch 1 is clicked.
                    waitUntil { compose.onAllNodes(switches).fetchSemanticsNodes().size == 3 }
                    compose.onAllNodes(switches)[1].performClick()
                    click("Accept selection")
                }
                // Advertising drives the FACEBOOK entry and analytics drives the SEGMENT entry, as
                // the two assertions below check.
                val sdks = sdksAfterChoice(expected.getValue("advertising"), expected["analytics"])
                assertEquals(expected["advertising"], sdks[ConsentKey.FACEBOOK])
                assertEquals(expected["analytics"], sdks[ConsentKey.SEGMENT])
                // SENTRY stays enabled for all three choices, even Reject all.
                assertEquals(true, sdks[ConsentKey.SENTRY])
                waitUntil { AnalyticsClient.analyticsEnabled.value == expected["analytics"] }
                // The choice is made while signed out. Signing in afterwards checks that it still
                // reaches the server under the new user.
                assertEquals(expected, storedOnServer(signIn(users[i])))
            }
        }
        // In the US region the banner offers "Got it" and an opt-out link instead of the EU
        // buttons.
        newInstall(region = "US")
        using(HomeActivity::class.java) {
            waitUntil { compose.onAllNodesWithText("Got it").fetchSemanticsNodes().isNotEmpty() }
            // Clicks the first link annotation in the "We share" text whose clickable tag is
            // opt_out.
            compose.onNodeWithText("We share", substring = true).performFirstLinkClick { (it.item as LinkAnnotation.Clickable).tag == "opt_out" }
            waitUntil { compose.onAllNodesWithText("Opt out").fetchSemanticsNodes().isNotEmpty() }
            // Clicking the first switch on the opt-out screen turns advertising off; the assertion
            // below checks FACEBOOK is false.
            compose.onAllNodes(switches)[0].performClick()
            click("Save")
            // Only FACEBOOK is checked here, since sdksAfterChoice is given no segment value.
            assertEquals(false, sdksAfterChoice(false)[ConsentKey.FACEBOOK])
        }
    }

    /**
     * The television qualifier makes the app use its TV resources for TvHomeActivity.
     */
    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tvDialogAndCustomiseScreenStoreTheChoice() {
        newInstall()
        // Signed in before the activity opens, so the choice goes to the server directly, unlike
        // the phone cases.
        val userId = signIn("free@streamco.example")
        using(TvHomeActivity::class.java) {
            waitUntil { compose.onAllNodesWithText("Accept all").fetchSemanticsNodes().isNotEmpty() }
            click("Customize")
            // Clicking the Analytics row toggles it, giving analytics on and advertising off in
            // the stored map.
            click("Analytics")
            click("Save preferences")
            // False for FACEBOOK, true for SEGMENT, matching the stored map's advertising and
            // analytics.
            val sdks = sdksAfterChoice(false, true)
            assertEquals(true, sdks[ConsentKey.SEGMENT])
            assertEquals(false, sdks[ConsentKey.FACEBOOK])
            assertEquals(mapOf("essential" to true, "analytics" to true, "advertising" to false), storedOnServer(userId))
        }
    }
}
