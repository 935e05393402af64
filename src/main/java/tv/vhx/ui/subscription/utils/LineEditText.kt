package tv.vhx.ui.subscription.utils

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import tv.vhx.R

/**
 * A text field over an underline and an error line: [textValidator] decides whether the text is good,
 * [validate] shows the error, and the actions report typing and the keyboard's done key.
 */
class LineEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    var editText: EditText? = EditText(context, attrs).apply { id = R.id.input }
    private val errorView = TextView(context).apply { setTextColor(0xFFE0453A.toInt()); visibility = GONE }

    var textValidator: ((String?) -> Boolean)? = null
    var onTextChangedAction: ((String?) -> Unit)? = null
    var onEditingDoneAction: ((String, LineEditText) -> Unit)? = null
    var validateWhileEditing = true

    val text: String? get() = editText?.text?.toString()

    init {
        orientation = VERTICAL
        addView(editText, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(errorView)
        editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (validateWhileEditing) validate() else errorView.visibility = GONE
                onTextChangedAction?.invoke(s?.toString())
            }
        })
        editText?.setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT).also { done ->
                if (done) onEditingDoneAction?.invoke(text.orEmpty(), this)
            }
        }
    }

    /** Shows the field's hint as the error when the text does not pass [textValidator]. */
    fun validate(): Boolean {
        val valid = textValidator?.invoke(text) ?: true
        errorView.text = editText?.hint
        errorView.visibility = if (valid) GONE else VISIBLE
        return valid
    }
}
