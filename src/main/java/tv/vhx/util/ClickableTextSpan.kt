package tv.vhx.util

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A clickable stretch of text that keeps the text's own look (no link colour, no underline). */
class ClickableTextSpan(private val action: (View) -> Unit) : ClickableSpan() {

    override fun onClick(widget: View) = action(widget)

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
