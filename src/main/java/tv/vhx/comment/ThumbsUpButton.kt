/*
 * Builds a thumbs-up control from an inflated layout holding an icon and a count, and exposes
 * setters for the count, icon, enabled state and selected look. The count's text colors are read
 * once at construction so the unselected look can restore them after selection changed them.
 * Selection swaps colors: the container background is tinted with the primary text color and the
 * icon and count use the app background color.
 */
package tv.vhx.comment

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.view.isVisible
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

class ThumbsUpButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val thumbsUp: ImageView
    private val countTextView: AppCompatTextView
    private val defaultCountColor: ColorStateList
    private val container: LinearLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.thumbs_up_view, this, true)
        thumbsUp = findViewById(R.id.thumbs_up_image_view)
        countTextView = findViewById(R.id.count_text)
        // Read before any tinting, so it holds the layout's own colors.
        defaultCountColor = countTextView.textColors
        container = findViewById(R.id.content_container)
    }

    fun setCount(count: Long?) {
        // A null count hides the text and leaves its old value; zero is shown as "0".
        countTextView.isVisible = count != null
        count?.let {
            countTextView.text = count.toString()
        }
    }

    fun setThumbsUpEnabled(value: Boolean) {
        container.isEnabled = value
        setViewGroupEnabled(value)
    }

    fun setIcon(resId: Int) {
        thumbsUp.setImageResource(resId)
    }

    fun setSelectedBackground(selected: Boolean) {
        // mutate keeps the tint from spreading to other views whose background shares the same
        // drawable state; without a background, neither the background nor the colors change.
        container.background?.mutate()?.let {
            if (selected) {
                val appBackgroundColor = ThemeManager.getAppBackgroundColor(context)
                it.setTint(ThemeManager.getPrimaryTextColor(context))
                countTextView.setTextColor(appBackgroundColor)
                thumbsUp.setColorFilter(appBackgroundColor)
            } else {
                it.setTintList(null)
                countTextView.setTextColor(defaultCountColor)
                thumbsUp.setColorFilter(ThemeManager.getAttributeColor(context, R.attr.secondaryTextColor))
            }
            container.background = it
        }
    }

    /**
     * Only direct children of the container are changed; views nested deeper keep their state.
     */
    private fun setViewGroupEnabled(isEnabled: Boolean) {
        container.isEnabled = isEnabled
        repeat(container.childCount) {
            container.getChildAt(it).isEnabled = isEnabled
        }
    }
}
