/*
 * Header view that inflates its own layout and shows a title with two optional controls: a sort
 * button and a tappable title with a dropdown caret. Assigning a callback shows its control and
 * wraps the callback in a one-second debounced listener. Assigning null hides or strips the
 * control and removes the listener. Horizontal padding is chosen once, at construction, from the
 * device type.
 */
package tv.vhx.ui.collections

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager

class CollectionHeaderRow @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0

) : RelativeLayout(context, attrs, defStyleAttr) {

    init {
        // This must run before the findViewById property initializers below, because Kotlin runs
        // initializers and init blocks in declaration order and these views exist only after
        // inflation.
        View.inflate(context, R.layout.collection_header_row, this)
    }

    private val headerTextView: TextView = findViewById(R.id.collection_select_button)
    private val headerSortButton: View = findViewById(R.id.collection_sort_button)

    var title: String?
        get() = headerTextView.text?.toString()
        set(value) { headerTextView.text = value }

    var onSortButtonAction: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                headerSortButton.visibility = View.VISIBLE
                // A fresh listener is built on every assignment, so replacing the callback also
                // resets its debounce timer.
                headerSortButton.setOnClickListener(debouncedClickListener(
                    TimeUnit.SECONDS.toMillis(1),
                    value
                ))

            } else {
                headerSortButton.visibility = View.GONE
                headerSortButton.setOnClickListener(null)
            }
        }

    var onTitleDropdownAction: (() -> Unit)? = null
        set(value) {
            field = value
            if (value != null) {
                headerTextView.setCompoundDrawablesWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(context, ThemeManager.getAttributeDrawableResId(context, R.attr.dropDownCaretDrawable)),
                    null
                )

                headerTextView.setOnClickListener(debouncedClickListener(
                    TimeUnit.SECONDS.toMillis(1),
                    value
                ))
            } else {
                // This clears all four drawables, which removes the caret set in the branch above.
                headerTextView.setCompoundDrawables(null, null, null, null)
                headerTextView.setOnClickListener(null)
            }
        }

    init {
        val padding = when (Device.type) {
            Device.Type.TABLET -> resources.getDimensionPixelSize(R.dimen.tablet_browse_padding)
            else -> resources.getDimensionPixelSize(R.dimen.phone_browse_padding)
        }

        // If the layout lacks this id, the padding step is skipped rather than failing.
        findViewById<View>(R.id.collection_header_content)?.let {
            it.setPadding(padding, it.paddingTop, padding, it.paddingBottom)
        }
    }

    // Ignores clicks arriving within debounceMillis of the last accepted one.
    private fun debouncedClickListener(debounceMillis: Long, action: () -> Unit) = object : View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(v: View) {
            val now = SystemClock.elapsedRealtime()
            // Example with the one-second window: last accepted at 5000 ms, a click at 5600 gives
            // 600 < 1000 and is dropped, while a click at 6000 passes.
            if (now - lastClickTime < debounceMillis) return
            lastClickTime = now
            action()
        }
    }

}
