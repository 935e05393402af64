/*
 * Holds composable lambdas for the mobile viewer profiles screen: two draw 66 dp icons tinted with
 * the theme's onSurface color, and two render ViewerProfilesScreen for previews.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import tv.vhx.R
import tv.vhx.profile.ViewerProfile

/**
 * Shared composable lambdas used by the mobile viewer profiles screen and its previews.
 */
object ComposableSingletons_ViewerProfilesScreenKt {
/**
 * The tint is read from MaterialTheme during composition, so it follows the active color scheme.
 */
internal val lambda_1: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_edit_pencil), contentDescription = null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(66.dp)) }

internal val lambda_2: @Composable () -> Unit = { Icon(painter = painterResource(R.drawable.ic_plus_circle), contentDescription = null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.size(66.dp)) }

/**
 * All three callbacks are empty, so taps in this preview change nothing.
 */
internal val lambda_3: @Composable () -> Unit = {
    ViewerProfilesScreen(
        onProfileSelected = {},
        onAddProfileClick = { _: ViewerProfile -> },
        onManageProfilesClick = {}
    )
}

/**
 * Same call and arguments as lambda_3.
 */
internal val lambda_4: @Composable () -> Unit = {
    ViewerProfilesScreen(
        onProfileSelected = {},
        onAddProfileClick = { _: ViewerProfile -> },
        onManageProfilesClick = {}
    )
}

}
