/*
 * Works out the device class from the system each time it is asked. TV takes precedence over
 * screen size, and any other device whose smallest width is at least 600dp is a tablet. The Fire
 * checks combine the manufacturer string with that result.
 */
package tv.vhx.util

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.util.TypedValue
import tv.vhx.VHXApplication

/**
 * What kind of device the app runs on: phone, tablet or TV (Fire TV and Fire tablets included).
 */
object Device {

    enum class Type { PHONE, TABLET, TV }

    private val context: Context get() = VHXApplication.context

    val type: Type
        get() = when {
            isTvDevice() -> Type.TV
            // smallestScreenWidthDp does not change with rotation, so the type holds in both
            // orientations. For example, 411dp gives PHONE and 800dp gives TABLET.
            context.resources.configuration.smallestScreenWidthDp >= 600 -> Type.TABLET
            else -> Type.PHONE
        }

    /** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
    val orientation: Int get() = context.resources.configuration.orientation

    /** The height of the theme's action bar, in pixels. */
    val actionBarHeight: Int
        get() {
            val value = TypedValue()
            // Gives 0 when the theme does not resolve actionBarSize.
            return if (context.theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
                TypedValue.complexToDimensionPixelSize(value.data, context.resources.displayMetrics)
            } else 0
        }

    fun isTv(): Boolean = type == Type.TV

    fun isTablet(): Boolean = type == Type.TABLET

    fun isPhone(): Boolean = type == Type.PHONE

    /** A phone or a tablet. */
    fun isMobile(): Boolean = !isTv()

    fun isFireTv(): Boolean = isAmazon() && isTv()

    fun isFireTablet(): Boolean = isAmazon() && !isTv()

    private fun isAmazon(): Boolean = Build.MANUFACTURER.equals("Amazon", ignoreCase = true)

    private fun isTvDevice(): Boolean {
        // Any one of four signals makes a TV: the UiModeManager mode, the configuration's UI mode
        // type, a leanback-only device, or the Fire TV feature.
        val uiMode = (context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.currentModeType
        return uiMode == Configuration.UI_MODE_TYPE_TELEVISION ||
            (context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK_ONLY) ||
            context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")
    }
}
