package tv.vhx.ui.subscription.utils

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/** A button whose title can be taken away (an icon-only state) and given back. */
class IconDescriptionButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatButton(context, attrs) {
    private val initialTitle: CharSequence? = text

    fun setTitle(title: CharSequence?) {
        text = title ?: ""
        contentDescription = title ?: initialTitle
    }
}
