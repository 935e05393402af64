package tv.vhx.profile.compose

import androidx.compose.ui.graphics.Color

/**
 * Palette for the profile screens. The first seven colors depend on the theme;
 * the rest have fixed defaults.
 */
data class ProfileColors(
    val badgeBackground: Color,
    val inputBorder: Color,
    val inputBorderSecondary: Color,
    val textDimmed: Color,
    val lockTileBorder: Color,
    val darkPanelBackground: Color,
    val buttonOverlay: Color,
    val manageButtonBackground: Color = Color(0xFF515151),
    val deleteRed: Color = Color(0xFFFF4D4D),
    val sheetDragHandle: Color = Color(0xFF777778),
    val loadingDot: Color = Color(0xFFFFC845),
    val submitDisabledBackground: Color = Color(0xFFEFEFEF),
    val submitDisabledText: Color = Color(0xFF939393),
    val manageOverlay: Color = Color(0x80000000),
    val scrimOverlay: Color = Color(0xB3000000),
    val lockBadgeBackground: Color = Color(0xCCFFFFFF),
    val lockStatusDark: Color = Color(0xFF141414),
    val cancelButtonText: Color = Color(0xFF282828),
    val wrongPin: Color = Color(0xFFFFC107),
    val codeError: Color = Color(0xFFF0AF00),
    val textSecondary: Color = Color(0xFFB5B5B5),
    val submitBackground: Color = Color.White,
    val dotFilled: Color = Color.White,
)
