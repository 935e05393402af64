/*
 * Builds the profile palette from the current Material color scheme, picking dark or light values
 * by the background's luminance; being composable, it must be called during composition.
 */
@file:JvmName("ProfileColorsKt")

package tv.vhx.profile.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

@Composable
fun profileColors(): ProfileColors {
    val cs = MaterialTheme.colorScheme
    // Treat a dark background as the dark theme.
    val dark = cs.background.luminance() < 0.5f
    // Only eight fields are set here; the rest keep their constructor defaults, and
    // submitBackground replaces its White default with the surface color in the light theme.
    return ProfileColors(
        badgeBackground = if (dark) Color(0xFF464646) else Color(0xFFDDDDDD),
        inputBorder = if (dark) Color(0xFF848484) else Color(0xFFCCCCCC),
        inputBorderSecondary = if (dark) Color(0xFF515151) else Color(0xFFAAAAAA),
        textDimmed = if (dark) Color(0x80FFFFFF) else Color(0x80000000),
        lockTileBorder = if (dark) Color(0xFF676767) else Color(0xFFCCCCCC),
        darkPanelBackground = if (dark) Color(0xFF282828) else cs.surfaceVariant,
        buttonOverlay = if (dark) Color(0x4D000000) else cs.surface,
        submitBackground = if (dark) Color.White else cs.surface,
    )
}
