package tv.vhx.util.download

import android.content.res.ColorStateList
import android.widget.ProgressBar
import androidx.annotation.ColorInt
import androidx.core.graphics.ColorUtils
import tv.vhx.util.ui.theme.ThemeManager

/** Tints the bar so it shows over a background of [background]: in the text colour that contrasts with it. */
fun ProgressBar.enforceProgressIsVisible(@ColorInt background: Int) {
    val color = ThemeManager.getTextColor(background)
    progressTintList = ColorStateList.valueOf(color)
    indeterminateTintList = ColorStateList.valueOf(color)
    progressBackgroundTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(color, 0x40))
}
