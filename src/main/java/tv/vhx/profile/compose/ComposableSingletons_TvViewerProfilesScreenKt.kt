/*
 * Holds composable lambdas, each created once with the object, that draw the TV profile screen's
 * icons and render preview states. Three are fixed-size, fixed-tint icons loaded from drawable
 * resources. The rest build TvProfileItem or TvViewerProfilesScreen from mock profiles, with no-op
 * callbacks so interaction does nothing.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tv.vhx.R
import tv.vhx.profile.ViewerProfile

/**
 * Shared composable lambdas used by the TV viewer profiles screen and its previews.
 */
object ComposableSingletons_TvViewerProfilesScreenKt {
/**
 * Lock icon; the null contentDescription marks it decorative, so accessibility services skip it.
 */
internal val lambda_1: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.ic_profile_lock),
        contentDescription = null,
        tint = Color.Black,
        modifier = Modifier.size(24.dp)
    )
}

internal val lambda_2: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_tv_kids_profile), contentDescription = null, tint = Color.Black, modifier = Modifier.size(24.dp)) }

/**
 * Modifier order matters: fillMaxSize takes the parent's space, wrapContentSize centers the child
 * inside it, then size fixes the icon at 48 dp.
 */
internal val lambda_3: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_tv_add_profile), contentDescription = null, tint = Color.White, modifier = Modifier.fillMaxSize().wrapContentSize().size(48.dp)) }

/**
 * This profile sets both isKids and isLocked, so the item shows both states together.
 */
internal val lambda_4: @Composable () -> Unit = { TvProfileItem(ViewerProfile("3", "Guest", "mock://avatar3", isKids = true, isLocked = true), {}, {}) }

/**
 * isLoading is true here, previewing the loading state.
 */
internal val lambda_5: @Composable () -> Unit = { TvViewerProfilesScreen(profiles = tvMockProfiles, isLoading = true, onProfileSelected = { }, onAddProfileClick = { }, onManageProfilesClick = {}, modifier = Modifier.background(Color(0xFF141414))) }

/**
 * Appends two profiles to tvMockProfiles, one of them locked, with isLoading false.
 */
internal val lambda_6: @Composable () -> Unit = { TvViewerProfilesScreen(profiles = tvMockProfiles + listOf(ViewerProfile("3", "Guest", "mock://avatar3"), ViewerProfile("4", "Mom", "mock://avatar4", isLocked = true)), isLoading = false, onProfileSelected = { }, onAddProfileClick = { }, onManageProfilesClick = {}, modifier = Modifier.background(Color(0xFF141414))) }

}
