package tv.vhx.util.ui.theme

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.WindowCompat
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Colours of the current theme, and colours that read well on them.
 */
object ThemeManager {

    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    /** Black or white, whichever reads better on the given background. */
    @ColorInt
    fun getTextColor(@ColorInt background: Int): Int =
        if (ColorUtils.calculateLuminance(background) > 0.5) Color.BLACK else Color.WHITE

    /** A faint line in the text colour of the given background. */
    @ColorInt
    fun getDividerColor(@ColorInt background: Int): Int =
        ColorUtils.setAlphaComponent(getTextColor(background), 0x1F)

    // region Themes and theme attributes

    /** A theme the user can pick in ChangeThemeActivity. */
    class Theme(val id: Int, @StringRes val nameRes: Int, @StyleRes val styleRes: Int, val isDark: Boolean)

    val themes: List<Theme> = listOf(
        Theme(0, R.string.theme_dark_name, R.style.AppTheme, true),
        Theme(1, R.string.theme_light_name, R.style.AppTheme_Light, false),
    )

    /** The style of the theme the user chose (dark by default). */
    @get:StyleRes
    val currentThemeStyle: Int
        get() = (themes.firstOrNull { it.id == VHXApplication.preferences.chosenTheme } ?: themes.first()).styleRes

    @ColorInt
    fun getAttributeColor(context: Context, @AttrRes attr: Int, @ColorInt defaultColor: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return defaultColor
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    /** The resource id a theme attribute points at (a drawable, a dimension...); 0 if unset. */
    fun getAttributeDrawableResId(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        return if (context.theme.resolveAttribute(attr, value, true)) value.resourceId else 0
    }

    fun getAttributeDrawable(context: Context, @AttrRes attr: Int): Drawable? =
        getAttributeDrawableResId(context, attr).takeIf { it != 0 }?.let { AppCompatResources.getDrawable(context, it) }

    /** The dimension resource a theme attribute points at. */
    fun getAttributeDimension(context: Context, @AttrRes attr: Int): Int = getAttributeDrawableResId(context, attr)

    /** A copy of the drawable tinted with the colour. */
    fun getTintedDrawable(context: Context, @DrawableRes resId: Int, @ColorInt color: Int): Drawable? =
        AppCompatResources.getDrawable(context, resId)?.mutate()?.let { drawable ->
            DrawableCompat.wrap(drawable).also { DrawableCompat.setTint(it, color) }
        }

    /** Black or white, whichever stands out on the colour. */
    @ColorInt
    fun getContrastedColor(@ColorInt color: Int): Int = getTextColor(color)

    @ColorInt
    fun getPrimaryTextColor(context: Context): Int = getAttributeColor(context, R.attr.primaryTextColor)

    @ColorInt
    fun getAppBackgroundColor(context: Context): Int = getAttributeColor(context, R.attr.appBackground)

    @ColorInt
    fun getActionBarColor(context: Context): Int = getAttributeColor(context, R.attr.defaultBarColor)

    /** The colour of icons and text on the action bar. */
    @ColorInt
    fun getActionBarTintColor(context: Context): Int = getTextColor(getActionBarColor(context))

    /** What is drawn while a picture loads: the screen's background colour. */
    fun getPlaceholderDrawable(context: Context): Drawable = ColorDrawable(getAppBackgroundColor(context))

    /** Tints the view's background with the theme's accent colour. */
    fun tintBackground(view: View?) {
        view ?: return
        val accent = getAttributeColor(view.context, androidx.appcompat.R.attr.colorAccent)
        view.backgroundTintList = ColorStateList.valueOf(accent)
    }

    /** Makes the status bar see-through, its icons readable on the screen's background. */
    fun setTransparentStatusBarColor(activity: Activity) {
        val window = activity.window ?: return
        @Suppress("DEPRECATION")
        window.statusBarColor = Color.TRANSPARENT
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars =
            ColorUtils.calculateLuminance(getAppBackgroundColor(activity)) > 0.5
    }

    /** System UI flags for the status bar of the current theme (dark icons on light themes). */
    @Suppress("DEPRECATION")
    fun getThemeStatusBarFlags(activity: Activity): Int =
        if (ColorUtils.calculateLuminance(getAppBackgroundColor(activity)) > 0.5) View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else 0

    // endregion
}
