/*
 * Draws the screen shown before a profile PIN lock is created: a top bar with a back button and a
 * centered title, then a circular lock badge, a heading, a subtitle and a button that calls
 * onCreatePinLock. ProfileLockIntroScreen picks one of two layouts from the device's smallest
 * screen width. In both layouts it places the shared top bar and the private body, and only the
 * tablet layout passes larger sizes into the body. Two previews render the screen in dark theme,
 * one on a phone and one on an 800 by 600 tablet.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.vhx.R
import tv.vhx.ui.AppTheme

@Composable
fun ProfileLockIntroScreen(
    onBack: () -> Unit,
    onCreatePinLock: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Tablets get a fixed-width body centered on screen with the top bar pinned above it.
    val isTablet = LocalConfiguration.current.smallestScreenWidthDp >= 600

    // smallestScreenWidthDp does not change with rotation, so a device takes the same branch in
    // portrait and landscape. For example, the 800 by 600 preview has a smallest width of exactly
    // 600, so it takes this branch.
    if (isTablet) {
        Box(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .statusBarsPadding(),
        ) {
            // The top bar is an overlay inside the outer Box. The body aligned to Center is
            // therefore centered on the whole area below the status bar, not on the space left
            // under the bar.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 24.dp, vertical = 16.dp),
            ) {
                ProfileLockTopBar(
                    title = stringResource(R.string.profiles_pin_lock_title_text),
                    onBack = onBack,
                )
            }
            // The body is fixed at 342 dp wide, so its centered text wraps within that width on
            // wide screens. The sizes passed here replace the body's defaults of 160 dp, 20 sp and
            // 14 sp.
            ProfileLockIntroBody(
                modifier = Modifier
                    .width(342.dp)
                    .align(Alignment.Center),
                onCreatePinLock = onCreatePinLock,
                iconSize = 164.dp,
                titleFontSize = 28.sp,
                subtitleFontSize = 16.sp,
            )
        }
    } else {
        Column(
            modifier = modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .statusBarsPadding()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(16.dp))
            ProfileLockTopBar(
                title = stringResource(R.string.profiles_pin_lock_title_text),
                onBack = onBack,
            )
            // The two equal weight spacers split the height left after the top bar and body in
            // half. This centers the body vertically in the space under the bar rather than on the
            // full screen.
            Spacer(Modifier.weight(1f))
            ProfileLockIntroBody(
                onCreatePinLock = onCreatePinLock,
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Lays out the badge, heading, subtitle and button top to bottom with fixed gaps of 24, 10 and 28
 * dp. The caller's modifier sets the body's width and position.
 */
@Composable
private fun ProfileLockIntroBody(
    onCreatePinLock: () -> Unit,
    modifier: Modifier = Modifier,
    iconSize: androidx.compose.ui.unit.Dp = 160.dp,
    titleFontSize: androidx.compose.ui.unit.TextUnit = 20.sp,
    subtitleFontSize: androidx.compose.ui.unit.TextUnit = 14.sp,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(iconSize)
                .clip(CircleShape)
                .background(profileColors().badgeBackground),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph scales with the badge at 0.625 of its size. For example, a 160 dp badge
            // gives a 100 dp icon, and a 164 dp badge gives 102.5 dp. The icon has no content
            // description, so screen readers rely on the text below it.
            Icon(
                painter = painterResource(id = R.drawable.ic_profile_lock),
                contentDescription = null,
                modifier = Modifier.size(iconSize * 0.625f),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
        Spacer(Modifier.height(24.dp))
        Text(
            text = stringResource(R.string.profiles_pin_create_profile_lock_text),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = titleFontSize,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            text = stringResource(R.string.profiles_pin_create_profile_lock_subtitle_text),
            color = profileColors().textSecondary,
            fontSize = subtitleFontSize,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(28.dp))
        // clip comes before background and clickable, so both the fill and the press ripple follow
        // the 10 dp rounded corners. padding comes after clickable, so the padded area is part of
        // the tap target.
        Box(
            modifier = Modifier
                .wrapContentSize()
                .clip(RoundedCornerShape(10.dp))
                .background(profileColors().submitBackground)
                .clickable(onClick = onCreatePinLock)
                .padding(horizontal = 16.dp, vertical = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Only this button label has a fixed 16 sp size, so it does not scale with the body's
            // titleFontSize or subtitleFontSize.
            Text(
                text = stringResource(R.string.profiles_pin_create_pin_lock_button),
                color = profileColors().cancelButtonText,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * The back button is pinned to the start edge and the title is centered, both in the same
 * full-width Box. The title's position therefore does not depend on the back button's width. The
 * same clip, clickable and padding order as the body's button makes the whole padded pill
 * tappable.
 */
@Composable
fun ProfileLockTopBar(title: String, onBack: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .clip(RoundedCornerShape(8.dp))
                .background(profileColors().buttonOverlay)
                .clickable(onClick = onBack)
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = stringResource(R.string.general_back_button),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            text = title,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Renders the phone layout in dark theme with no-op callbacks.
 */
@Preview(name = "Profile Lock Intro", showBackground = true, showSystemUi = true, device = Devices.PIXEL_7)
@Composable
private fun ProfileLockIntroScreenPreview() {
    AppTheme(isDarkMode = true) {
        ProfileLockIntroScreen(
            onBack = {},
            onCreatePinLock = {},
        )
    }
}

/**
 * The smallest width of this preview is 600, so it shows the tablet branch with the fixed-width
 * body.
 */
@Preview(name = "Profile Lock Intro — Landscape Tablet", showBackground = true, showSystemUi = true, device = Devices.TABLET, widthDp = 800, heightDp = 600)
@Composable
private fun ProfileLockIntroScreenTabletPreview() {
    AppTheme(isDarkMode = true) {
        ProfileLockIntroScreen(
            onBack = {},
            onCreatePinLock = {},
        )
    }
}
