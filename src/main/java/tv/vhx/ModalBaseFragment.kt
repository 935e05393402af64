package tv.vhx

import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.annotation.LayoutRes

/**
 * A screen that tablets show as a card over the dimmed screen behind ([useModalLayout]); a tap on
 * the dimmed part closes it.
 */
abstract class ModalBaseFragment : BaseFragment() {

    var useModalLayout: Boolean = false

    /** The card's width on tablets; null while the screen fills the window. */
    val modalWidth: Int? get() = if (useModalLayout) resources.getDimensionPixelSize(R.dimen.modal_width) else null

    private var previousSoftInputMode: Int? = null

    /** The window's soft input mode while this screen shows; null keeps the window's own. */
    open fun overrideWindowSoftInputMode(): Int? = null

    open fun onDimBackgroundPressed() {
        activity?.onBackPressedDispatcher?.onBackPressed()
    }

    override fun inflate(inflater: LayoutInflater, @LayoutRes layout: Int, container: ViewGroup?): View? {
        if (!useModalLayout) return super.inflate(inflater, layout, container)
        val context = inflater.context
        val dim = FrameLayout(context).apply {
            setBackgroundColor(Color.argb(0x99, 0, 0, 0))
            isClickable = true
            setOnClickListener { onDimBackgroundPressed() }
        }
        val card = inflater.inflate(layout, dim, false).apply { isClickable = true }
        val width = context.resources.getDimensionPixelSize(R.dimen.modal_width)
        val margin = context.resources.getDimensionPixelSize(R.dimen.modal_vertical_margin)
        dim.addView(card, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER).apply {
            topMargin = margin
            bottomMargin = margin
        })
        return dim
    }

    override fun onResume() {
        super.onResume()
        val mode = overrideWindowSoftInputMode() ?: return
        activity?.window?.let { window ->
            previousSoftInputMode = window.attributes.softInputMode
            window.setSoftInputMode(mode)
        }
    }

    override fun onPause() {
        previousSoftInputMode?.let { activity?.window?.setSoftInputMode(it) }
        previousSoftInputMode = null
        super.onPause()
    }
}
