package tv.vhx.ui.subscription

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import tv.vhx.R

/**
 * A focusable row of the TV sign-in and sign-up screens: a title, or a text field (id `input`, editable while
 * [setEditable] says so), or a check box ([isChecked]) for `android:checkable` rows.
 */
class TvIasActionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private val titleView = TextView(context, attrs).apply { id = View.NO_ID; isFocusable = false }
    private val input = AppCompatEditText(context, attrs).apply { id = R.id.input }
    private val checkBox = CheckBox(context)

    val isChecked: Boolean get() = checkBox.isChecked

    init {
        isFocusable = true
        orientation = HORIZONTAL
        val checkable = attrs?.getAttributeBooleanValue("http://schemas.android.com/apk/res/android", "checkable", false) == true
        val hasInput = attrs?.getAttributeValue("http://schemas.android.com/apk/res/android", "hint") != null
        addView(checkBox)
        addView(titleView)
        addView(input, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        checkBox.visibility = if (checkable) View.VISIBLE else View.GONE
        input.visibility = if (hasInput) View.VISIBLE else View.GONE
        titleView.visibility = if (hasInput) View.GONE else View.VISIBLE
        if (checkable) setOnClickListener { checkBox.toggle() }
    }

    fun setTitle(title: CharSequence?) {
        titleView.text = title
        titleView.visibility = View.VISIBLE
    }

    /** An editable row shows its field; otherwise its title (the field's text when it has no title). */
    fun setEditable(editable: Boolean) {
        input.isEnabled = editable
        if (!editable && titleView.text.isNullOrEmpty()) titleView.text = input.text
        input.visibility = if (editable || titleView.text.isNullOrEmpty()) View.VISIBLE else View.GONE
        if (!editable) titleView.visibility = View.VISIBLE
    }
}
