/*
 * Builds a rounded horizontal row, one tappable glyph per reaction type, inside a focusable
 * PopupWindow dropped below an anchor view. Sizes come from dp values scaled by the screen
 * density. The row has no state of its own; a tap hands the chosen reaction to the caller and
 * closes the popup.
 */
package tv.vhx.comment

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import tv.vhx.R
import tv.vhx.api.models.video.comment.ReactionType
import tv.vhx.util.ui.theme.ThemeManager

/** Popup row of all reaction glyphs; picking one calls onPick and closes the popup. */
object CommentReactionPicker {

    fun show(anchor: View, onPick: (ReactionType) -> Unit) {
        val ctx = anchor.context
        val density = ctx.resources.displayMetrics.density
        // With a density of 2, pad is 24 px, giving 12 px vertical padding on the row and between
        // glyphs.
        val pad = (12 * density).toInt()
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
            setPadding(pad, pad / 2, pad, pad / 2)
            background = GradientDrawable().apply {
                cornerRadius = 24 * density
                // The hex colour is passed as the third argument alongside the theme attribute.
                setColor(ThemeManager.getAttributeColor(ctx, R.attr.commentsHeaderBackground, Color.parseColor("#2A2A2A")))
            }
        }
        // Focusable (last argument true), and with isOutsideTouchable set a tap outside the popup
        // closes it without calling onPick.
        val popup = PopupWindow(row, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true).apply {
            isOutsideTouchable = true
        }
        // Glyphs appear in the enum's declaration order.
        ReactionType.entries.forEach { reaction ->
            row.addView(TextView(ctx).apply {
                text = reaction.glyph
                textSize = 22f
                setPadding(pad / 2, 0, pad / 2, 0)
                // onPick runs first; the popup is then dismissed.
                setOnClickListener { onPick(reaction); popup.dismiss() }
            })
        }
        popup.showAsDropDown(anchor)
    }
}
