package tv.vhx.extension

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.View
import androidx.annotation.IdRes
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

/** Finds the view on first use (after setContentView). */
fun <T : View> Activity.lazyBind(@IdRes id: Int): Lazy<T?> = lazy(LazyThreadSafetyMode.NONE) { findViewById<T>(id) }

/** Sets the theme the user chose (ChangeThemeActivity); call before setContentView. */
fun Activity.applyTheme() = setTheme(ThemeManager.currentThemeStyle)

/** Phones stay in portrait; tablets and TVs follow the device. */
fun Activity.applyAdaptiveOrientation() {
    requestedOrientation = if (Device.isPhone()) ActivityInfo.SCREEN_ORIENTATION_PORTRAIT else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

/** Draws under the system bars and keeps the content clear of the navigation bar. */
fun Activity.applyEdgeToEdgeInsets() {
    WindowCompat.setDecorFitsSystemWindows(window, false)
    val content = findViewById<View>(android.R.id.content) ?: return
    ViewCompat.setOnApplyWindowInsetsListener(content) { view, insets ->
        val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout())
        view.updatePadding(left = bars.left, right = bars.right, bottom = bars.bottom)
        insets
    }
    ViewCompat.requestApplyInsets(content)
}

/** Builds and shows an alert unless the context's activity is finishing or gone. */
fun Context.showDialogIfNotFinishing(setup: (AlertDialog.Builder) -> Unit): AlertDialog? {
    val activity = asActivity
    if (activity == null || activity.isFinishing || activity.isDestroyed) return null
    return AlertDialog.Builder(activity).also(setup).show()
}
