package tv.vhx.util.ui.theme

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils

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
}
