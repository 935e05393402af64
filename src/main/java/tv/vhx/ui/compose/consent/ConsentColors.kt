/*
 * Holds the dark palette shared by the consent screens, a composition local that supplies it, and
 * the opt-out save button's label.
 */
package tv.vhx.ui.compose.consent

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import tv.vhx.R

/** The consent screens' colours (dark). */
data class ConsentColors(
    val containerBg: Color = Color(0xFF1E1E1E),
    val headerBg: Color = Color(0xFF2A2A2A),
    val textPrimary: Color = Color.White,
    val textSecondary: Color = Color(0xFFC4C4C4),
    val textTertiary: Color = Color(0xFFA3A3A3),
    val textMuted: Color = Color(0xFFB0B0B0),
    val buttonBg: Color = Color(0xFF515151),
    val dividerColor: Color = Color(0xFF3A3A3A),
    val toggleOnTrack: Color = Color(0xFF2E7D32),
    val toggleOffTrack: Color = Color(0xFF616161),
    val toggleDisabledTrack: Color = Color(0xFF3D3D3D),
    val toggleOnThumb: Color = Color.White,
    val toggleOffThumb: Color = Color(0xFFE0E0E0),
)

/**
 * Screens read their colours from here. Where no provider is set, the default ConsentColors()
 * applies.
 */
val LocalConsentColors = staticCompositionLocalOf { ConsentColors() }

@Composable
fun ConsentOptOutButtonText() {
    // The label of the opt-out save button, in semibold at 15sp.
    Text(text = stringResource(R.string.cookie_policy_us_opt_out_save_button), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
