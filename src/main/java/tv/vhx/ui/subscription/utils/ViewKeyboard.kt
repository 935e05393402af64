package tv.vhx.ui.subscription.utils

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import tv.vhx.extension.hideKeyboard

/** A touch on this view outside [fields] closes the keyboard and takes the focus from them. */
@SuppressLint("ClickableViewAccessibility")
fun View.dismissKeyboardOnTouchFor(fields: List<View?>) = setOnTouchListener { _, event ->
    if (event.action == MotionEvent.ACTION_DOWN) fields.filterNotNull().filter { it.hasFocus() }.forEach {
        it.clearFocus()
        it.hideKeyboard()
    }
    false
}
