package tv.vhx.comment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import tv.vhx.R
import tv.vhx.util.ui.theme.ThemeManager

/**
 * Popup that lists every [CommentsSortOption], shown as a drop-down aligned to the end of the anchor.
 *
 * Each row uses the `dialog_item_options_button` layout: the option label, a checkmark on the
 * currently selected option and a top separator on every row but the first.
 * The background color comes from the theme's `commentsHeaderBackground` attribute, falling back
 * to [POPUP_BG_FALLBACK].
 *
 * Picking a row always dismisses the popup; [onPick] runs only when the picked option differs
 * from the selected one.
 */
object CommentsSortMenu {

    /**
     * Every call builds a new popup and rows, so no state carries over between shows.
     */
    fun show(
        anchor: View,
        selected: CommentsSortOption,
        onPick: (CommentsSortOption) -> Unit
    ) {
        val context = anchor.context
        val density = context.resources.displayMetrics.density
        // Converts dp to pixels and truncates, e.g. 220 dp at density 2.5 gives 550 px.
        val popupWidth = (POPUP_WIDTH_DP * density).toInt()

        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = POPUP_CORNER_RADIUS_DP * density
                setColor(
                    ThemeManager.getAttributeColor(
                        context,
                        R.attr.commentsHeaderBackground,
                        Color.parseColor(POPUP_BG_FALLBACK)
                    )
                )
            }
        }

        // Focusable together with outside-touchable lets taps outside the popup dismiss it.
        val popup = PopupWindow(
            container,
            popupWidth,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            true
        ).apply {
            isOutsideTouchable = true
            elevation = POPUP_ELEVATION_DP * density
        }

        val inflater = LayoutInflater.from(context)
        // Row order follows the enum's declaration order.
        CommentsSortOption.entries.forEachIndexed { index, option ->
            val row = inflater.inflate(
                R.layout.dialog_item_options_button,
                container,
                false
            )
            row.findViewById<TextView>(R.id.dialog_item_options_button_label).setText(option.titleRes)
            row.findViewById<View>(R.id.dialog_item_checked_icon).visibility =
                if (option == selected) View.VISIBLE else View.GONE
            // Only rows after the first get a separator, so none sits against the popup's top
            // edge.
            row.findViewById<View>(R.id.dialog_item_options_button_top_separator).visibility =
                if (index > 0) View.VISIBLE else View.GONE
            row.setOnClickListener {
                // Dismisses first, so the popup is already closing before the callback runs.
                popup.dismiss()
                // Re-picking the current option does nothing beyond closing the menu.
                if (option != selected) onPick(option)
            }
            container.addView(row)
        }

        // Shifts the popup left by its excess width so its end edge lines up with the anchor's,
        // e.g. anchor 300 px, popup 550 px gives -250.
        popup.showAsDropDown(anchor, anchor.width - popupWidth, 0)
    }

    private const val POPUP_WIDTH_DP = 220
    private const val POPUP_CORNER_RADIUS_DP = 12f
    private const val POPUP_ELEVATION_DP = 8f
    private const val POPUP_BG_FALLBACK = "#2A2A2A"
}
