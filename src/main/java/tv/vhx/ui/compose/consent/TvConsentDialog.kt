/*
 * Renders a full-screen TV consent overlay: a dimmed backdrop with a fixed-width panel on the
 * right that switches between a main panel and a customize panel. ConsentBanner holds the only
 * navigation state, a boolean that the Customize and Back callbacks flip, and cross-fades between
 * ConsentMainPanel and ConsentCustomizeScreen. The isUsBanner flag picks the copy and the button
 * set, and on the customize side it swaps the supplied purposes for one locally built purpose.
 * Toggle state lives in ConsentCustomizeScreen and leaves it as a plain map through onSave, while
 * buildUsPreferences spreads a US toggle map over the kinds of editable purposes. The main panel
 * and the GDPR customize panel request focus for their first button on entry, so D-pad navigation
 * has a starting point.
 */
package tv.vhx.ui.compose.consent

import android.content.Context
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.vhx.R
import tv.vhx.api.models.consent.ConsentPurpose
import tv.vhx.api.models.consent.getLocalizedDescription
import tv.vhx.api.models.consent.getLocalizedName
import tv.vhx.ui.AppTheme
import tv.vhx.util.Branded

/**
 * Entry-point composable for the TV consent banner. Two states:
 * main panel (Accept All / Reject All / Customize) and the customize panel.
 */
@Composable
internal fun ConsentBanner(
    isUsBanner: Boolean,
    purposes: List<ConsentPurpose>,
    onAcceptAll: () -> Unit,
    onRejectAll: () -> Unit,
    onSavePreferences: (Map<String, Boolean>) -> Unit,
) {
    // The flag starts false, so the banner always opens on the main panel, and remember keeps it
    // across recompositions while the banner stays in composition.
    var showCustomize by remember { mutableStateOf(false) }

    // Children of this Box stack in declaration order, so the scrim composed first lies under the
    // panel.
    Box(Modifier.fillMaxSize()) {
        // Dim the entire screen behind the panel.
        Box(Modifier.fillMaxSize().background(Color(0xB3000000)))

        // The panel is anchored to the end edge at full height, so on a 1280dp-wide screen, as in
        // the previews, 1280 - 406 = 874dp of dimmed content stays visible to its left.
        Box(
            Modifier
                .width(406.dp)
                .fillMaxHeight()
                .align(Alignment.CenterEnd)
                .background(Color(0xFF1E1E1E))
        ) {
            // The lambda parameter, not showCustomize, picks the panel, so during the fade each
            // outgoing and incoming copy renders the state it belongs to.
            AnimatedContent(
                targetState = showCustomize,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                label = "consent_screen",
            ) { isCustomize ->
                if (isCustomize) {
                    // Back only flips the flag. The toggle map is remembered inside
                    // ConsentCustomizeScreen, so when this content leaves and later returns, the
                    // toggles start again from the purposes' enabled values.
                    ConsentCustomizeScreen(isUsBanner, purposes, onSavePreferences) {
                        showCustomize = false
                    }
                } else {
                    // The customize action reports nothing to the caller; it only opens the
                    // customize panel.
                    ConsentMainPanel(isUsBanner, onAcceptAll, onRejectAll) {
                        showCustomize = true
                    }
                }
            }
        }
    }
}

@Composable
private fun ConsentMainPanel(
    isUsBanner: Boolean,
    onAcceptAll: () -> Unit,
    onRejectAll: () -> Unit,
    onCustomize: () -> Unit,
) {
    // One requester is shared with whichever button set is shown, so the first button, Accept All
    // or Got it, receives initial focus.
    val focusRequester = remember { FocusRequester() }

    // Each body string receives labels and URLs as separate format arguments. The argument order
    // must follow the placeholders of its own string resource, and the two resources take them in
    // different orders.
    val bodyText = if (isUsBanner) {
        stringResource(
            R.string.cookie_policy_us_body_tv_text,
            stringResource(R.string.general_privacy_policy_text),
            Branded.privacyPolicyUrl,
            stringResource(R.string.general_cookie_policy_text),
            Branded.cookiePolicyUrl,
            stringResource(R.string.cookie_policy_us_do_not_sell_text),
        )
    } else {
        // GDPR copy leads with the Customize button label, followed by the same privacy and cookie
        // label/URL pairs used in the US text.
        stringResource(
            R.string.cookie_policy_body_tv_text,
            stringResource(R.string.cookie_policy_customize_button),
            stringResource(R.string.general_privacy_policy_text),
            Branded.privacyPolicyUrl,
            stringResource(R.string.general_cookie_policy_text),
            Branded.cookiePolicyUrl,
        )
    }

    // Custom layout that pins the body text to the bottom and gives the
    // remaining space to the block.
    Layout(
        content = {
            // Top: title & buttons stacked vertically, left-aligned.
            Column(
                Modifier.layoutId("block").padding(horizontal = 30.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    stringResource(R.string.cookie_policy_title_text),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color.White,
                )
                Spacer(Modifier.height(16.dp))
                // The US set has no reject button, and its second button opens the customize
                // panel. Only one set is composed at a time, so the shared focusRequester is
                // attached to a single node.
                if (isUsBanner) {
                    UsButtons(onAcceptAll, onCustomize, focusRequester)
                } else {
                    GdprButtons(onAcceptAll, onRejectAll, onCustomize, focusRequester)
                }
            }
            // Bottom: body text.
            Box(Modifier.layoutId("body"), contentAlignment = Alignment.BottomCenter) {
                Text(
                    bodyText,
                    fontSize = 10.sp,
                    lineHeight = 18.sp,
                    color = Color(0xFFA3A3A3),
                    modifier = Modifier
                        .padding(horizontal = 30.dp, vertical = 30.dp),
                )
            }
        },
        modifier = Modifier.fillMaxSize(),
        measurePolicy = { measurables, constraints ->
            // Body takes its natural height; block takes the remainder.
            val bodyPlaceable = measurables.first { it.layoutId == "body" }
                .measure(constraints.copy(minHeight = 0))
            val blockPlaceable = measurables.first { it.layoutId == "block" }
                .measure(
                    constraints.copy(
                        minHeight = 0,
                        maxHeight = (constraints.maxHeight - bodyPlaceable.height)
                            .coerceAtLeast(0),
                    )
                )
            val width = constraints.maxWidth
            val height = constraints.maxHeight
            layout(width, height) {
                // The body is measured first with minHeight 0, so it keeps its natural height. The
                // block may use at most the rest, clamped at zero: with maxHeight 720px and a
                // 200px body, the block gets up to 520px, and a body taller than 720px leaves the
                // block 0.
                blockPlaceable.place(0, 0)
                // The body's bottom edge meets the layout's bottom. When the block is shorter than
                // its allowance, the spare space stays between the two.
                bodyPlaceable.place(0, height - bodyPlaceable.height)
            }
        },
    )

    // LaunchedEffect(Unit) runs each time this panel enters composition, so focus returns to the
    // first button after coming back from the customize panel.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
private fun GdprButtons(
    onAcceptAll: () -> Unit,
    onRejectAll: () -> Unit,
    onCustomize: () -> Unit,
    focusRequester: FocusRequester,
) {
    // Only this button is bound to the shared requester; the others are reached by D-pad movement.
    ConsentButton(
        text = stringResource(R.string.cookie_policy_accept_all_tv_button),
        onClick = onAcceptAll,
        modifier = Modifier.focusRequester(focusRequester),
    )
    Spacer(Modifier.height(8.dp))
    ConsentButton(
        text = stringResource(R.string.cookie_policy_reject_all_tv_button),
        onClick = onRejectAll,
    )
    // The wider gap sets Customize apart from the two immediate choices above it.
    Spacer(Modifier.height(32.dp))
    OutlinedConsentButton(
        text = stringResource(R.string.cookie_policy_customize_button),
        onClick = onCustomize,
    )
}

@Composable
private fun UsButtons(
    onAcceptAll: () -> Unit,
    onCustomize: () -> Unit,
    focusRequester: FocusRequester,
) {
    ConsentButton(
        text = stringResource(R.string.cookie_policy_us_got_it_button),
        onClick = onAcceptAll,
        modifier = Modifier.focusRequester(focusRequester),
    )
    Spacer(Modifier.height(8.dp))
    // The extra horizontal text padding keeps this centred label away from the border inside the
    // fixed 38dp height.
    OutlinedConsentButton(
        text = stringResource(R.string.cookie_policy_us_do_not_sell_text),
        onClick = onCustomize,
        textModifier = Modifier.padding(horizontal = 30.dp),
    )
}

@Composable
internal fun ConsentCustomizeScreen(
    isUsBanner: Boolean,
    purposes: List<ConsentPurpose>,
    onSave: (Map<String, Boolean>) -> Unit,
    onBack: () -> Unit,
) {
    // For the US banner we present a single editable "do_not_share" purpose.
    // For GDPR we use the supplied list.
    val displayPurposes: List<ConsentPurpose> = if (isUsBanner) {
        // The purposes argument is ignored on this path. The single purpose is rebuilt from string
        // resources on every recomposition, while the toggle map below is seeded only once.
        usPurposeList(LocalContext.current)
    } else {
        purposes
    }

    // Per-purpose toggle state for the editable purposes.
    val toggles = remember {
        // Seeded once, because remember has no keys. Only purposes whose editable is exactly true
        // get an entry, with the value true only when enabled is true; null or false becomes
        // false.
        mutableStateMapOf<String, Boolean>().apply {
            displayPurposes.filter { it.editable == true }.forEach { put(it.kind, it.enabled == true) }
        }
    }

    val focusRequester = remember { FocusRequester() }
    // The US variant gets neither an initial focus request nor a Back button, so Save is its only
    // action.
    val showSaveTvChrome = !isUsBanner

    Column(
        Modifier
            .fillMaxHeight()
            .padding(horizontal = 30.dp, vertical = 30.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // Here editable treats null as editable, unlike the seeding above. A purpose with editable
        // null is drawn clickable but has no map entry: it shows enabled == true, and its first
        // click adds its kind to the map.
        displayPurposes.forEach { purpose ->
            val editable = purpose.editable != false
            // A toggled or seeded value wins over the purpose's own enabled flag.
            val enabled = toggles[purpose.kind] ?: (purpose.enabled == true)
            PurposeCell(
                purpose = purpose,
                enabled = enabled,
                editable = editable,
                onToggle = { toggles[purpose.kind] = it },
                showDescription = isUsBanner,
            )
            Spacer(Modifier.height(8.dp))
        }

        Spacer(Modifier.height(24.dp))

        val saveLabel = stringResource(R.string.cookie_policy_save_preferences_button)
        // toMap hands out a separate copy, so later toggling does not change a map already passed
        // to onSave. The map holds only seeded or clicked kinds. Saving does not close this screen
        // itself.
        ConsentButton(
            text = saveLabel,
            onClick = { onSave(toggles.toMap()) },
            modifier = if (showSaveTvChrome) Modifier.focusRequester(focusRequester) else Modifier,
        )
        if (showSaveTvChrome) {
            Spacer(Modifier.height(10.dp))
            OutlinedConsentButton(
                text = stringResource(R.string.general_back_button),
                onClick = onBack,
            )
        }
    }

    // Runs once on entry. For the US banner nothing is requested, since Save has no requester
    // attached.
    LaunchedEffect(Unit) {
        if (showSaveTvChrome) focusRequester.requestFocus()
    }
}

@Suppress("FunctionName")
@Composable
private fun PurposeCell(
    purpose: ConsentPurpose,
    enabled: Boolean,
    editable: Boolean,
    onToggle: (Boolean) -> Unit,
    showDescription: Boolean = false,
) {
    // onFocusChanged sits before clickable/focusable in the chain, so it observes the focus node
    // those modifiers create further down.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    val description = getLocalizedDescription(purpose)

    // Clip comes before background and border so both follow the rounded shape. Padding comes
    // last, insetting the content while the border stays on the outer edge. animateContentSize
    // smooths the height change when the description appears on focus.
    Column(
        Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .clip(shape)
            .background(Color(0xFF282828))
            .then(if (isFocused) Modifier.border(1.dp, Color.White, shape) else Modifier)
            .then(
                if (editable) Modifier.clickable { onToggle(!enabled) }
                else Modifier.focusable()
            )
            .animateContentSize()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted name takes the row's free width, which pushes the toggle to the end
            // edge.
            Text(
                text = getLocalizedName(purpose),
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                modifier = Modifier.weight(1f),
            )
            CookieToggle(enabled, null, !editable)
        }
        // A US cell always shows its description; a GDPR cell shows it only while focused. An
        // empty description is never shown, so no stray spacer appears.
        if ((showDescription || isFocused) && description.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(
                text = description,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                color = Color(0xFFA3A3A3),
            )
        }
    }
}

@Composable
private fun ConsentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Focus swaps the fill to the theme primary and the text to onPrimary; unfocused, the button
    // is grey with white text. The caller's modifier comes first, so a focusRequester in it
    // precedes the focus node that clickable creates.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .fillMaxWidth()
            .height(38.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .clip(shape)
            .background(
                if (isFocused) MaterialTheme.colorScheme.primary
                else Color(0xFF515151)
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            color = if (isFocused) MaterialTheme.colorScheme.onPrimary else Color.White,
        )
    }
}

@Composable
private fun OutlinedConsentButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    textModifier: Modifier = Modifier,
) {
    // Focus inverts the button: a white fill with dark text, against a transparent fill with white
    // text. The white border stays in both states.
    var isFocused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier
            .fillMaxWidth()
            .height(38.dp)
            .onFocusChanged { isFocused = it.isFocused }
            .clip(shape)
            .background(if (isFocused) Color.White else Color.Transparent)
            .border(1.dp, Color.White, shape)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = 15.sp,
            textAlign = TextAlign.Center,
            color = if (isFocused) Color(0xFF1E1E1E) else Color.White,
            modifier = textModifier,
        )
    }
}

/**
 * Build the single-element purpose list used by the US "do not share"
 * customize view.
 */
private fun usPurposeList(context: Context): List<ConsentPurpose> = listOf(
    ConsentPurpose(
        "do_not_share",
        false,
        true,
        mapOf("en" to context.getString(R.string.cookie_policy_us_do_not_sell_text)),
        mapOf(
            "en" to context.getString(
                R.string.cookie_policy_us_opt_out_body_tv_text,
                context.getString(R.string.general_privacy_policy_text),
            ),
        ),
    ),
)

/** Translate the user's "Do not share my personal information" toggle into
 *  the enabled state for each editable purpose. */
internal fun buildUsPreferences(
    toggles: Map<String, Boolean>,
    editablePurposes: List<ConsentPurpose>,
): Map<String, Boolean> {
    // A missing key counts as "do not share", so an empty map gives false for every editable
    // purpose. With {"do_not_share": false} and purposes of kinds a and b, the result is {a: true,
    // b: true}; duplicate kinds collapse to one entry.
    val doNotShare = toggles["do_not_share"] ?: true
    return buildMap {
        editablePurposes.forEach { put(it.kind, !doNotShare) }
    }
}

// region Previews

@Suppress("TestFunctionName")
@Preview(name = "Consent Banner – GDPR", widthDp = 1280, heightDp = 720)
@Composable
private fun ConsentBannerPreview() {
    // Empty purposes are enough here, because the main panel never reads them.
    AppTheme {
        ConsentBanner(
            isUsBanner = false,
            purposes = emptyList(),
            onAcceptAll = {},
            onRejectAll = {},
            onSavePreferences = {},
        )
    }
}

@Suppress("TestFunctionName")
@Preview(name = "Consent Customize", widthDp = 1280, heightDp = 720)
@Composable
private fun ConsentCustomizePreview() {
    AppTheme {
        // With an empty GDPR list, no purpose cells render, so only the Save and Back buttons
        // appear.
        ConsentCustomizeScreen(
            isUsBanner = false,
            purposes = emptyList(),
            onSave = {},
            onBack = {},
        )
    }
}

// endregion
