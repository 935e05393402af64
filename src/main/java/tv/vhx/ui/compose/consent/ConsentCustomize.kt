/*
 * Renders a cookie-consent customization panel with a fixed header, a scrollable list of consent
 * purposes, and footer actions. Each purpose has an expandable description and an on/off switch.
 * CookieConsentCustomize keeps no toggle state of its own: it reads each switch from toggleStates
 * and reports taps upward through onToggleChanged, keyed by purpose kind, so the caller must write
 * the new value back before the switch moves. PurposeItem keeps only its own expanded flag.
 * CookieToggle draws the switch from fixed dp constants, and every color is read from
 * LocalConsentColors.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.vhx.R
import tv.vhx.api.consent.getPreviewPurposes
import tv.vhx.api.models.consent.ConsentPurpose
import tv.vhx.api.models.consent.getLocalizedDescription
import tv.vhx.api.models.consent.getLocalizedName
import tv.vhx.util.Branded

/**
 * Stateless composable. Save and cancel only invoke the callbacks, and the Cancel button appears
 * only when onCancel is non-null.
 */
@Composable
fun CookieConsentCustomize(
    purposes: List<ConsentPurpose>,
    toggleStates: Map<String, Boolean>,
    onToggleChanged: (kind: String, newValue: Boolean) -> Unit,
    onSavePreferences: () -> Unit,
    onCancel: (() -> Unit)?,
    onLinkClick: (url: String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = LocalConsentColors.current

    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(colors.headerBg)
                .padding(20.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.cookie_policy_title_text),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
                letterSpacing = (-0.2).sp,
            )
        }

        // weight with fill = false lets the list shrink to its content but take no more than the
        // space left between header and footer. The header and buttons stay on screen while only
        // the purposes scroll.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
        ) {
            purposes.forEachIndexed { index, purpose ->
                val isOn = toggleStates[purpose.kind] ?: (purpose.enabled == true)
                // Keyed on the callback and the purpose, so each item gets the same lambda across
                // recompositions until either changes. The lambda binds purpose.kind, so
                // PurposeItem can work with a plain Boolean callback.
                val onChange = remember(onToggleChanged, purpose) {
                    { newValue: Boolean -> onToggleChanged(purpose.kind, newValue) }
                }
                PurposeItem(
                    purpose = purpose,
                    isOn = isOn,
                    onToggleChanged = onChange,
                    onLinkClick = onLinkClick,
                )
                // Dividers go only between items. An empty or single-item list draws none, and
                // three purposes draw two.
                if (index < purposes.lastIndex) {
                    HorizontalDivider(thickness = 1.dp, color = colors.dividerColor)
                }
            }
        }

        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The colors are inverted against the panel: textPrimary fills the button and
            // containerBg is used for its label.
            Button(
                onClick = onSavePreferences,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = colors.textPrimary,
                    contentColor = colors.containerBg,
                ),
            ) {
                Text(
                    text = stringResource(R.string.cookie_policy_accept_selection_button),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.2).sp,
                )
            }

            if (onCancel != null) {
                TextButton(
                    onClick = onCancel,
                    modifier = Modifier.align(Alignment.CenterHorizontally),
                ) {
                    Text(
                        text = stringResource(R.string.cookie_policy_cancel_button),
                        fontSize = 14.sp,
                        color = colors.textSecondary,
                    )
                }
            }
        }
    }
}

@Composable
private fun PurposeItem(
    purpose: ConsentPurpose,
    isOn: Boolean,
    onToggleChanged: (Boolean) -> Unit,
    onLinkClick: (String) -> Unit,
) {
    val colors = LocalConsentColors.current
    // Expansion is remembered in this item's composition and not reported upward. It starts
    // collapsed and resets whenever the item leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // Animates the chevron between 0 and 180 degrees, so the down arrow points up while the
    // description is open.
    val chevronRotation by animateFloatAsState(
        targetValue = if (expanded) 180f else 0f,
        label = "chevron",
    )

    Column(modifier = Modifier.fillMaxWidth()) {
        // The whole row toggles expansion. The switch inside it has its own clickable, so a tap on
        // an editable switch is handled by the switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded = !expanded }
                .padding(horizontal = 0.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = if (expanded) "Collapse" else "Expand",
                modifier = Modifier
                    .size(18.dp)
                    .rotate(chevronRotation),
                tint = colors.textPrimary,
            )

            Spacer(modifier = Modifier.width(6.dp))

            Text(
                text = getLocalizedName(purpose),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = colors.textPrimary,
                modifier = Modifier.weight(1f),
            )

            CookieToggle(
                checked = isOn,
                onCheckedChange = if (purpose.editable == false) null else onToggleChanged,
                disabled = purpose.editable == false,
            )
        }

        AnimatedVisibility(visible = expanded) {
            Column(
                modifier = Modifier.padding(
                    start = 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 16.dp,
                ),
            ) {
                val linkStyles = TextLinkStyles(
                    style = SpanStyle(
                        color = colors.textPrimary,
                        textDecoration = TextDecoration.Underline,
                    ),
                )
                // Remembered per onLinkClick so the link annotation keeps a stable listener. Every
                // purpose links to the same Branded.cookiePolicyUrl, whatever its kind.
                val onClick = remember(onLinkClick) {
                    LinkInteractionListener {
                        onLinkClick(Branded.cookiePolicyUrl)
                    }
                }
                // The description is followed by a blank line, then the clickable link text styled
                // by linkStyles.
                val annotated = buildAnnotatedString {
                    append(getLocalizedDescription(purpose))
                    append("\n")
                    append("\n")
                    withLink(
                        LinkAnnotation.Clickable(
                            tag = "link",
                            styles = linkStyles,
                            linkInteractionListener = onClick,
                        ),
                    ) {
                        append(stringResource(R.string.cookie_policy_show_all_cookies_button))
                    }
                }
                Text(
                    text = annotated,
                    fontSize = 13.sp,
                    color = colors.textTertiary,
                    lineHeight = 19.5.sp,
                )
            }
        }
    }
}

/**
 * Dimensions in dp for the switch. The 40 by 20 track holds a 16 dp thumb inset by 2 dp on every
 * side, which leaves TOGGLE_THUMB_TRAVEL = 40 - 16 - 2*2 = 20 dp of movement.
 */
private const val TOGGLE_TRACK_WIDTH: Float = 40f
private const val TOGGLE_TRACK_HEIGHT: Float = 20f
private const val TOGGLE_THUMB_SIZE: Float = 16f
private const val TOGGLE_PADDING: Float = 2f

/**
 * The thumb position animates between the left (off) and right (on) states
 * via [animateFloatAsState].
 */
@Composable
fun CookieToggle(
    checked: Boolean,
    onCheckedChange: ((Boolean) -> Unit)?,
    disabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val colors = LocalConsentColors.current
    // Disabled overrides checked for the track, so a locked switch that is on still shows the
    // disabled track. The thumb color below follows only checked.
    val trackColor = when {
        disabled -> colors.toggleDisabledTrack
        checked -> colors.toggleOnTrack
        else -> colors.toggleOffTrack
    }
    val thumbColor = when {
        checked -> colors.toggleOnThumb
        else -> colors.toggleOffThumb
    }

    val thumbProgress by animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        label = "thumb",
    )

    // The corner radius equals the track height, which yields a fully rounded pill. The semantics
    // mark the box as a switch and announce "On" or "Off" from checked.
    val baseModifier = modifier
        .width(TOGGLE_TRACK_WIDTH.dp)
        .height(TOGGLE_TRACK_HEIGHT.dp)
        .semantics(mergeDescendants = true) {
            role = Role.Switch
            stateDescription = if (checked) "On" else "Off"
        }
        .clip(RoundedCornerShape(TOGGLE_TRACK_HEIGHT.dp))
        .background(trackColor)

    // When disabled, no clickable is attached, so taps do nothing. If enabled with a null
    // callback, taps are still taken but the safe call makes them no-ops. The switch always
    // reports the inverse of checked, and the visible state changes only when the caller passes
    // back a new checked.
    val clickModifier = if (disabled) {
        baseModifier
    } else {
        baseModifier.clickable {
            onCheckedChange?.invoke(!checked)
        }
    }

    Box(
        modifier = clickModifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The thumb is offset from the top-left corner. At progress 0 x = 2 dp. At progress 1 x =
        // 2 + 20 = 22 dp, so its right edge at 38 dp leaves the same 2 dp inset as the left. y
        // stays at 2 dp, centering 16 dp in the 20 dp track.
        Box(
            modifier = Modifier
                .size(TOGGLE_THUMB_SIZE.dp)
                .offset(
                    x = (TOGGLE_PADDING + TOGGLE_THUMB_TRAVEL * thumbProgress).dp,
                    y = TOGGLE_PADDING.dp,
                )
                .background(thumbColor, CircleShape),
        )
    }
}

/** Distance the thumb moves between the off and on states, in dp. */
private const val TOGGLE_THUMB_TRAVEL: Float = 20f

/**
 * Preview wired with no-op callbacks. The map sets the three kinds explicitly, and any previewed
 * purpose whose kind is not in the map falls back to its enabled flag.
 */
@Preview(name = "Customize")
@Composable
private fun CookieConsentCustomizePreview() {
    CookieConsentCustomize(
        purposes = getPreviewPurposes(),
        toggleStates = mapOf(
            "essential" to true,
            "analytics" to true,
            "profiling" to false,
        ),
        onToggleChanged = { _, _ -> },
        onSavePreferences = {},
        onCancel = {},
        onLinkClick = {},
    )
}
