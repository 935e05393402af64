package tv.vhx.ui.compose.consent

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.LinkAnnotation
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

/**
 * Renders one of two layouts chosen by isUs. The US layout has no Customize control and adds a
 * third link that calls onOptOut. It shows only the accept button, so onRejectAll and
 * onCustomizeCookies are never invoked when isUs is true. The link labels come from parameters,
 * while the surrounding sentence comes from string resources.
 */
@Composable
fun ConsentBanner(
    privacyPolicyLabel: String,
    cookiePolicyLabel: String,
    onCustomizeCookies: () -> Unit,
    onRejectAll: () -> Unit,
    onAcceptAll: () -> Unit,
    onOptOut: () -> Unit,
    onLinkClick: (url: String) -> Unit,
    privacyPolicyUrl: String,
    cookiePolicyUrl: String,
    modifier: Modifier = Modifier,
    isUs: Boolean = false
) {
    // The body gets weight(1f, fill = false). When the height is bounded, only the body shrinks
    // and scrolls, and the header and action buttons keep their full size.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Header row: title + Customize
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(LocalConsentColors.current.headerBg)
                .padding(20.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Title - shrinkable with wrap
            Text(
                text = stringResource(R.string.cookie_policy_title_text),
                modifier = Modifier
                    .weight(0.6f, fill = false)
                    .padding(end = 10.dp),
                color = LocalConsentColors.current.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = (-0.2).sp,
                lineHeight = (1.25 * 16).sp
            )

            // Customize button (not for US)
            if (!isUs) {
                // The title and this control take at most 60% and 40% of the row. Because fill is
                // false, neither one is stretched when the other is short. clickable wraps both
                // the icon and the text, so the whole area is one tap target, announced as a
                // button.
                Row(
                    modifier = Modifier
                        .weight(0.4f, fill = false)
                        .semantics { role = Role.Button }
                        .clickable(onClick = onCustomizeCookies),
                    horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The icon reuses the button label as its description.
                    Icon(
                        Icons.Default.Settings,
                        contentDescription = stringResource(R.string.cookie_policy_customize_button),
                        modifier = Modifier.size(18.dp),
                        tint = LocalConsentColors.current.textMuted
                    )
                    Text(
                        text = stringResource(R.string.cookie_policy_customize_button),
                        color = LocalConsentColors.current.textMuted,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        lineHeight = 18.sp
                    )
                }
            }
        }

        // Body - scrollable
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Body text
            Column(
                modifier = Modifier.padding(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // This one style is shared by every link in both layouts.
                val linkStyle = SpanStyle(
                    color = LocalConsentColors.current.textPrimary,
                    textDecoration = TextDecoration.Underline
                )

                if (isUs) {
                    // US-specific UI
                    val doNotSellLabel = stringResource(R.string.cookie_policy_us_do_not_sell_text)
                    
                    // stringResource is called without format arguments, so the %1$s-style markers
                    // stay in the text and act as split points.
                    val usWithXml = stringResource(R.string.cookie_policy_us_body_text)
                    // limit = 2 splits only at the first occurrence, and any later repeat stays in
                    // the remainder. For example, "See %1$s, %2$s and %3$s." gives "See ", ", ", "
                    // and " and ".".
                    val usParts = usWithXml.split("%1\$s", limit = 2)
                    val beforePrivacy = usParts[0]
                    // If a marker is missing, the whole text lands in the first part and the rest
                    // stay empty. The links are still appended, and they run together at the end.
                    val afterFirstPart = usParts.getOrElse(1) { "" }
                    // Markers are searched in numeric order. A %2$s placed before %1$s sits inside
                    // beforePrivacy, so it is never split and shows up literally.
                    val usParts2 = afterFirstPart.split("%2\$s", limit = 2)
                    val betweenPrivacyAndCookie = usParts2[0]
                    val afterSecondPart = usParts2.getOrElse(1) { "" }
                    val usParts3 = afterSecondPart.split("%3\$s", limit = 2)
                    val betweenCookieAndDoNotSell = usParts3[0]
                    val afterThirdPart = usParts3.getOrElse(1) { "" }

                    // The links are always emitted in the order privacy, cookie, do-not-sell.
                    // Their order in the translated text cannot change this.
                    val annotated = buildAnnotatedString {
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(beforePrivacy)
                        }
                        
                        // Clickable does not open anything itself. The URL is handed to
                        // onLinkClick, and the caller decides how to open it.
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "privacy_policy",
                                styles = TextLinkStyles(linkStyle),
                                linkInteractionListener = { onLinkClick(privacyPolicyUrl) }
                            )
                        ) {
                            append(privacyPolicyLabel)
                        }
                        
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(betweenPrivacyAndCookie)
                        }
                        
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "cookie_policy",
                                styles = TextLinkStyles(linkStyle),
                                linkInteractionListener = { onLinkClick(cookiePolicyUrl) }
                            )
                        ) {
                            append(cookiePolicyLabel)
                        }
                        
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(betweenCookieAndDoNotSell)
                        }
                        
                        // This link passes no URL and triggers onOptOut, unlike the two policy
                        // links.
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "opt_out",
                                styles = TextLinkStyles(linkStyle),
                                linkInteractionListener = { onOptOut() }
                            )
                        ) {
                            append(doNotSellLabel)
                        }
                        
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(afterThirdPart)
                        }
                    }

                    // Line height is 1.6 × 14 = 22.4sp. Each span sets its own color, and the
                    // links take theirs from linkStyle.
                    Text(
                        text = annotated,
                        fontSize = 14.sp,
                        lineHeight = (1.6 * 14).sp
                    )
                } else {
                    // Default UI
                    val bodyWithXml = stringResource(R.string.cookie_policy_body_text)
                    // This uses the same scheme with only two markers. A %3$s in this text would
                    // be displayed as-is.
                    val bodyParts = bodyWithXml.split("%1\$s", limit = 2)
                    val textBeforePrivacy = bodyParts[0]
                    val afterFirstPartBody = bodyParts.getOrElse(1) { "" }
                    val bodyParts2 = afterFirstPartBody.split("%2\$s", limit = 2)
                    val betweenPrivacyAndCookie = bodyParts2[0]
                    val textAfterCookie = bodyParts2.getOrElse(1) { "" }
                    
                    val annotated = buildAnnotatedString {
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(textBeforePrivacy)
                        }
                        
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "privacy_policy",
                                styles = TextLinkStyles(linkStyle),
                                linkInteractionListener = { onLinkClick(privacyPolicyUrl) }
                            )
                        ) {
                            append(privacyPolicyLabel)
                        }
                        
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(betweenPrivacyAndCookie)
                        }
                        
                        withLink(
                            LinkAnnotation.Clickable(
                                tag = "cookie_policy",
                                styles = TextLinkStyles(linkStyle),
                                linkInteractionListener = { onLinkClick(cookiePolicyUrl) }
                            )
                        ) {
                            append(cookiePolicyLabel)
                        }
                        
                        withStyle(SpanStyle(color = LocalConsentColors.current.textSecondary)) {
                            append(textAfterCookie)
                        }
                    }

                    Text(
                        text = annotated,
                        fontSize = 14.sp,
                        lineHeight = (1.6 * 14).sp
                    )
                }
            }
        }

        // Action buttons - always visible
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The US layout offers only acceptance. There is no reject button here.
            if (isUs) {
                // US-specific buttons
                Button(
                    onClick = onAcceptAll,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LocalConsentColors.current.buttonBg,
                        contentColor = Color.White
                    )
                ) {
                    Text(stringResource(R.string.cookie_policy_us_accept_button), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            } else {
                // Default buttons
                Button(
                    onClick = onRejectAll,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LocalConsentColors.current.buttonBg,
                        contentColor = Color.White
                    )
                ) {
                    Text(stringResource(R.string.cookie_policy_reject_all_button), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }

                // Reject comes before accept, and both use the same colors and size.
                Button(
                    onClick = onAcceptAll,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = LocalConsentColors.current.buttonBg,
                        contentColor = Color.White
                    )
                ) {
                    Text(stringResource(R.string.cookie_policy_accept_all_button), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The preview leaves isUs at its default of false, so only the non-US layout is shown.
 */
@Preview
@Composable
private fun ConsentBannerPreview() {
    ConsentBanner(
        privacyPolicyLabel = "Privacy Policy",
        cookiePolicyLabel = "Cookie policy",
        onCustomizeCookies = {},
        onRejectAll = {},
        onAcceptAll = {},
        onOptOut = {},
        onLinkClick = {},
        privacyPolicyUrl = "https://example.com/privacy",
        cookiePolicyUrl = "https://example.com/cookies"
    )
}
