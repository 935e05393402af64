/*
 * A focusable card that inflates the preference row layout into itself. Its background switches
 * between a default color and the dialog background color as it gains or loses focus, which is how
 * the focused row stands out.
 */
package tv.vhx.tv.home.settings.preferences

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import tv.vhx.R

class TvSettingsPreferenceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : CardView(context, attrs, defStyle) {

    private val defaultBackgroundColor = 0x00000000
    /**
     * Resolved once from the context when the view is constructed.
     */
    private val selectedBackgroundColor = ContextCompat.getColor(context, R.color.tv_dialog_background_color)

    init {
        inflate(context, R.layout.tv_settings_preference_view, this)
        // The card has to be focusable so D-pad focus can land on it and trigger the focus
        // listener below.
        isFocusable = true
        setBackgroundColor(defaultBackgroundColor)
        setOnFocusChangeListener(object : OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                this@TvSettingsPreferenceView.setBackgroundColor(if (hasFocus) selectedBackgroundColor else defaultBackgroundColor)
            }
        })
    }
}
