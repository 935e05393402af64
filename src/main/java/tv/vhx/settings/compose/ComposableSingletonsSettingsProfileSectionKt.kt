/*
 * Holds one composable lambda that draws the bold 14 sp "manage profiles" label inside a RowScope,
 * for use as button content.
 */
package tv.vhx.settings.compose

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import tv.vhx.R

/**
 * The lambda is built once, when this object is first used, and is internal, so only code in the
 * same module can reach it.
 */
object ComposableSingletonsSettingsProfileSectionKt {

    /** Button content showing the bold "manage profiles" label. */
    internal val lambda1: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.profile_selection_manage_profiles_text),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
