/*
 * Renders a US opt-out consent screen with a fixed header, a scrollable body and a save button
 * below it. One remembered Boolean is shared between the toggle, which writes it, and the save
 * button, which reads it and passes it to onSave. The body text is split around a placeholder so
 * that a clickable cookie policy link can sit inside the sentence. Taps on that link go to
 * onLinkClick with the URL from Branded, and all colors are read from LocalConsentColors.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.vhx.R
import tv.vhx.util.Branded

/**
 * US opt-out privacy screen.
 *
 * Shows a header, a scrollable body text with a cookie policy link, a single
 * opt-out toggle and a save button at the bottom.
 *
 * @param onSave Invoked with the current opt-out state when the save button is tapped.
 * @param onLinkClick Invoked with a link URL when a policy link is tapped.
 * @param modifier Modifier applied to the root column.
 */
@Composable
fun ConsentOptOut(
    onSave: (Boolean) -> Unit,
    onLinkClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The choice starts as not opted out each time this enters composition. It is held with
    // remember, not rememberSaveable, so it is not kept if the activity is recreated, for example
    // on a configuration change.
    var isOptOut: Boolean by remember { mutableStateOf(false) }
    Column(modifier = modifier) {
        // Header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(LocalConsentColors.current.headerBg)
                .padding(20.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(id = R.string.cookie_policy_us_do_not_sell_text),
                color = LocalConsentColors.current.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.2).sp,
            )
        }
        // Body: description + opt-out toggle.
        Column(
            modifier = Modifier
                .weight(weight = 1f, fill = false)
                .verticalScroll(rememberScrollState()),
        ) {
            // The parent column has weight 1 with fill set to false, so it is only as tall as its
            // content when that fits and otherwise takes the height left after the header and
            // button, scrolling inside it. This keeps the save button on screen.
            Column(
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                val linkStyles = TextLinkStyles(
                    style = SpanStyle(
                        color = LocalConsentColors.current.textPrimary,
                        textDecoration = TextDecoration.Underline,
                    ),
                )
                // The body text holds a "%s" placeholder where the cookie policy link goes.
                val bodyParts = stringResource(id = R.string.cookie_policy_us_opt_out_body_text)
                    .split("%s", limit = 2)
                // With limit 2, only the first "%s" splits the text: "A %s B %s" gives "A " and "
                // B %s". With no placeholder there is one part, so after is empty and the link
                // ends up at the end.
                val before = bodyParts[0]
                val after = bodyParts.getOrElse(index = 1) { "" }
                Text(
                    text = buildAnnotatedString {
                        withStyle(
                            style = SpanStyle(color = LocalConsentColors.current.textSecondary),
                        ) {
                            append(text = before)
                        }
                        // Calling remember here works because buildAnnotatedString is inline and
                        // runs in the composable scope. Keying on onLinkClick builds a new
                        // listener only when a different callback instance is passed.
                        val policyClicked = remember(key1 = onLinkClick) {
                            LinkInteractionListener {
                                onLinkClick(Branded.cookiePolicyUrl)
                            }
                        }
                        // A Clickable link does not open anything by itself; it only calls the
                        // listener, so the host decides how the URL is shown.
                        withLink(
                            link = LinkAnnotation.Clickable(
                                tag = "privacy_policy",
                                styles = linkStyles,
                                linkInteractionListener = policyClicked,
                            ),
                        ) {
                            append(text = stringResource(id = R.string.general_cookie_policy_text))
                        }
                        withStyle(
                            style = SpanStyle(color = LocalConsentColors.current.textSecondary),
                        ) {
                            append(text = after)
                        }
                    },
                    fontSize = 14.sp,
                    lineHeight = 22.4.sp,
                )
                // The label and the toggle sit side by side, 12 dp apart, centered vertically.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(id = R.string.cookie_policy_us_opt_out_toggle_label),
                        color = LocalConsentColors.current.textPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // The toggle is always enabled. Writing isOptOut here triggers recomposition,
                    // so the toggle shows the new value.
                    CookieToggle(
                        checked = isOptOut,
                        onCheckedChange = { isOptOut = it },
                        disabled = false,
                    )
                }
            }
        }
        // Save button.
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The click lambda is remembered only against onSave, yet it still sends the current
            // choice. isOptOut is a delegated State, so the lambda reads its value at click time
            // rather than keeping the value it had when it was created.
            Button(
                onClick = remember(key1 = onSave) { { onSave(isOptOut) } },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LocalConsentColors.current.buttonBg,
                    contentColor = Color.White,
                ),
            ) {
                ConsentOptOutButtonText()
            }
        }
    }
}

/**
 * IDE preview for [ConsentOptOut].
 */
@Preview
@Composable
private fun ConsentOptOutPreview() {
    // The preview passes no-op callbacks, so tapping the link or the save button does nothing,
    // while the toggle still changes state.
    ConsentOptOut(
        onSave = {},
        onLinkClick = {},
    )
}
