package tv.vhx.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import tv.vhx.R
import tv.vhx.VHXApplication

/** The phone app's Compose theme: the brand's accent on the user's light or dark theme. */
@Composable
fun AppTheme(
    isDarkMode: Boolean = !VHXApplication.preferences.useLightTheme,
    content: @Composable () -> Unit,
) {
    val accent = colorResource(R.color.branded_accent_color)
    val colors = if (isDarkMode) {
        darkColorScheme(
            primary = accent,
            background = colorResource(R.color.dark_background),
            surface = colorResource(R.color.dark_background),
            onBackground = Color.White,
            onSurface = Color.White,
        )
    } else {
        lightColorScheme(
            primary = accent,
            background = colorResource(R.color.light_background),
            surface = colorResource(R.color.light_background),
            onBackground = Color.Black,
            onSurface = Color.Black,
        )
    }
    MaterialTheme(colorScheme = colors, content = content)
}

/** The TV app's Compose theme: always dark, with the brand's accent. */
@Composable
fun TvAppTheme(content: @Composable () -> Unit) = AppTheme(isDarkMode = true, content = content)

/** Fixed colours of the app's palette. */
object AppTheme {
    val DarkBackground = Color(0xFF16181D)
    val Green = Color(0xFF2ECC71)
    val White = Color.White
}
