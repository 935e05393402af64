package tv.vhx.extension

import android.view.View
import android.view.ViewGroup

/** Runs the action on click and keeps the view disabled for the given time to ignore repeated clicks. */
fun View.onClick(delayMillis: Long, action: () -> Unit) {
    setOnClickListener {
        isEnabled = false
        postDelayed({ isEnabled = true }, delayMillis)
        action()
    }
}

/** Changes the given margins and keeps the others. */
fun View.setMargins(left: Int? = null, top: Int? = null, right: Int? = null, bottom: Int? = null) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let { params ->
        params.setMargins(left ?: params.leftMargin, top ?: params.topMargin, right ?: params.rightMargin, bottom ?: params.bottomMargin)
        layoutParams = params
    }
}
