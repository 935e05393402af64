package tv.vhx.util.ui

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.text.HtmlCompat

/**
 * A description that shows its first lines (maxLines) and unfolds in full on a tap.
 * [alwaysExpanded] keeps it unfolded; [ellipsizeAlways] ends the folded text with an ellipsis even
 * when it fits, to hint that more (metadata) comes on unfolding.
 */
class ExpandableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle,
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var collapsedMaxLines = maxLines.takeIf { it in 1 until Int.MAX_VALUE } ?: 3
    private var expanded = false
    private var onViewStateChange: ((Boolean) -> Unit)? = null

    var alwaysExpanded: Boolean = false
        set(value) {
            field = value
            if (value) expand() else resetDescriptionView()
        }

    var ellipsizeAlways: Boolean = false

    init {
        ellipsize = TextUtils.TruncateAt.END
        setOnClickListener { if (!expanded) expand() }
    }

    override fun setMaxLines(maxLines: Int) {
        if (!expanded && maxLines != Int.MAX_VALUE) collapsedMaxLines = maxLines
        super.setMaxLines(maxLines)
    }

    fun setDescriptionHtml(html: String?) {
        text = HtmlCompat.fromHtml(html.orEmpty(), HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd()
        if (ellipsizeAlways && !expanded && !text.endsWith("…")) append("…")
    }

    fun setOnViewStateChange(listener: (isExpanded: Boolean) -> Unit) {
        onViewStateChange = listener
    }

    private fun expand() {
        if (expanded) return
        expanded = true
        if (ellipsizeAlways && text.endsWith("…")) text = text.dropLast(1)
        super.setMaxLines(Int.MAX_VALUE)
        onViewStateChange?.invoke(true)
    }

    /** Folds the text back to its first lines. */
    fun resetDescriptionView() {
        if (alwaysExpanded) return
        val wasExpanded = expanded
        expanded = false
        super.setMaxLines(collapsedMaxLines)
        if (ellipsizeAlways && !text.endsWith("…")) append("…")
        if (wasExpanded) onViewStateChange?.invoke(false)
    }
}
