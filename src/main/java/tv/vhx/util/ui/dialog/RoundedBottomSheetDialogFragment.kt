/*
 * Wraps subclass content in a FrameLayout card with a themed background rounded at the top. It
 * then clears the sheet frame's own background, so only the card's shape shows.
 */
package tv.vhx.util.ui.dialog

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * A bottom sheet drawn as a card with rounded top corners; subclasses fill the card in
 * [onCreateCardView].
 */
abstract class RoundedBottomSheetDialogFragment : BottomSheetDialogFragment() {

    /**
     * Subclasses add their views to container, which is the card; the card itself is what the
     * dialog shows.
     */
    abstract fun onCreateCardView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val radius = context.resources.getDimension(R.dimen.bottom_sheet_corner_radius)
        val card = FrameLayout(context).apply {
            background = GradientDrawable().apply {
                // GradientDrawable takes x and y radii per corner in the order top-left,
                // top-right, bottom-right, bottom-left, so only the two top corners are rounded.
                cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
                setColor(ThemeManager.getAppBackgroundColor(context))
            }
            // Clips children to the rounded background, so they cannot draw over the corners.
            clipToOutline = true
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        onCreateCardView(inflater, card, savedInstanceState)
        return card
    }

    /**
     * Runs after super.onStart, when the dialog's views are in place; without a dialog the safe
     * calls skip it.
     */
    override fun onStart() {
        super.onStart()
        // The card draws its own background: the sheet's frame stays see-through.
        dialog?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)?.setBackgroundResource(android.R.color.transparent)
    }
}
