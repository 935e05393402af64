// Stands in for LabCoat's InternalLinkMovementMethod (com.commit451.gitlab.util), which is no library artifact:
// a tapped URL goes to the callback first and is opened as usual only when the callback returns false.
package com.commit451.gitlab.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.MotionEvent
import android.widget.TextView

class InternalLinkMovementMethod(private val onLinkClick: (url: String?) -> Boolean) : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val layout = widget.layout
        if (event.action != MotionEvent.ACTION_UP || layout == null) return super.onTouchEvent(widget, buffer, event)
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x.toFloat())
        val span = buffer.getSpans(offset, offset, URLSpan::class.java).firstOrNull()
            ?: return super.onTouchEvent(widget, buffer, event)
        if (!onLinkClick(span.url)) span.onClick(widget)
        return true
    }
}
