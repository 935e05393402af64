/*
 * Shows the consent banner whenever the consent controller asks for it. A collector in the
 * activity's lifecycle scope waits for ShowNativeBanner events and adds a full-screen ComposeView
 * holding the phone or TV flow. Both flows end in one callback, which removes that view and passes
 * a purpose-kind-to-boolean map back to the controller. The phone flow moves between banner,
 * customize and opt-out screens while keeping the toggles in remembered state; the TV flow uses a
 * single banner.
 */
package tv.vhx.ui.compose.consent

import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.vhx.R
import tv.vhx.api.consent.BannerEvent
import tv.vhx.api.consent.ConsentController
import tv.vhx.api.consent.NativeBannerConfig
import tv.vhx.api.models.consent.ConsentPurpose
import tv.vhx.ui.AppTheme
import tv.vhx.ui.TvAppTheme
import tv.vhx.util.Branded

/**
 * Starts the consent controller and, whenever it asks for the native banner, shows it over the
 * activity (the phone's or the TV's); the user's choice goes back to the controller.
 */
fun ComponentActivity.showConsentBannerOnRequest(tv: Boolean) {
    // The collector is started before initialize() below. It stops with the activity's lifecycle
    // scope.
    lifecycleScope.launch {
        ConsentController.bannerEvent.collect { event ->
            if (event !is BannerEvent.ShowNativeBanner) return@collect
            // Each request gets its own view, added over the activity's content.
            val view = ComposeView(this@showConsentBannerOnRequest)
            // Removes the banner's view, then reports the choice. The trailing Unit gives the
            // lambda the (Map) -> Unit type that the screens expect.
            val done = { preferences: Map<String, Boolean> ->
                (view.parent as? ViewGroup)?.removeView(view)
                ConsentController.onNativeBannerDismissed(preferences)
                Unit
            }
            view.setContent {
                if (tv) TvAppTheme { TvConsent(event.config, done) } else AppTheme { PhoneConsent(event.config, done, ::openLink) }
            }
            addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }
    }
    ConsentController.initialize()
}

private fun ComponentActivity.openLink(url: String) {
    // A failure to start the viewer, such as no app to handle the link, is swallowed.
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

private fun acceptAll(purposes: List<ConsentPurpose>) = purposes.associate { it.kind to true }

/**
 * Only purposes that cannot be edited and are enabled stay on. For example, editable false with
 * enabled true gives true, while editable null gives false.
 */
private fun rejectAll(purposes: List<ConsentPurpose>) = purposes.associate { it.kind to (it.editable == false && it.enabled == true) }

private enum class PhoneScreen { BANNER, CUSTOMIZE, OPT_OUT }

@Composable
private fun PhoneConsent(config: NativeBannerConfig, onDone: (Map<String, Boolean>) -> Unit, onLinkClick: (String) -> Unit) {
    // Starts on the banner; the other screens replace it inside the same panel.
    var screen by remember { mutableStateOf(PhoneScreen.BANNER) }
    // Seeded from each purpose's enabled flag, with null counting as off. It is remembered, so
    // edits survive recomposition and a trip back to the banner.
    val toggles = remember { mutableStateMapOf<String, Boolean>().apply { config.purposes.forEach { put(it.kind, it.enabled == true) } } }
    val panel = Modifier.fillMaxWidth().background(LocalConsentColors.current.containerBg)
    // A translucent scrim covers the screen, with the panel anchored at the bottom.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.BottomCenter) {
        when (screen) {
            PhoneScreen.BANNER -> ConsentBanner(
                privacyPolicyLabel = stringResource(R.string.general_privacy_policy_text),
                cookiePolicyLabel = stringResource(R.string.general_cookie_policy_text),
                onCustomizeCookies = { screen = PhoneScreen.CUSTOMIZE },
                onRejectAll = { onDone(rejectAll(config.purposes)) },
                onAcceptAll = { onDone(acceptAll(config.purposes)) },
                onOptOut = { screen = PhoneScreen.OPT_OUT },
                onLinkClick = onLinkClick,
                privacyPolicyUrl = Branded.privacyPolicyUrl,
                cookiePolicyUrl = Branded.cookiePolicyUrl,
                modifier = panel,
                isUs = config.isUs,
            )
            PhoneScreen.CUSTOMIZE -> CookieConsentCustomize(
                purposes = config.purposes,
                toggleStates = toggles,
                onToggleChanged = { kind, value -> toggles[kind] = value },
                onSavePreferences = { onDone(toggles.toMap()) },
                onCancel = { screen = PhoneScreen.BANNER },
                onLinkClick = onLinkClick,
                modifier = panel,
            )
            // The do-not-share choice goes to buildUsPreferences with the purposes whose editable
            // flag is not false, so null counts as editable.
            PhoneScreen.OPT_OUT -> ConsentOptOut(
                onSave = { optOut -> onDone(buildUsPreferences(mapOf("do_not_share" to optOut), config.purposes.filter { it.editable != false })) },
                onLinkClick = onLinkClick,
                modifier = panel,
            )
        }
    }
}

@Composable
private fun TvConsent(config: NativeBannerConfig, onDone: (Map<String, Boolean>) -> Unit) {
    // Non-editable purposes keep their enabled state. They are the left side of the plus below, so
    // entries from the user's toggles with the same kind replace them.
    val fixed = config.purposes.filter { it.editable == false }.associate { it.kind to (it.enabled == true) }
    ConsentBanner(
        isUsBanner = config.isUs,
        purposes = config.purposes,
        onAcceptAll = { onDone(acceptAll(config.purposes)) },
        onRejectAll = { onDone(rejectAll(config.purposes)) },
        onSavePreferences = { toggles ->
            onDone(fixed + if (config.isUs) buildUsPreferences(toggles, config.purposes.filter { it.editable != false }) else toggles)
        },
    )
}
