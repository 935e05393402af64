/*
 * Builds and shows an anchored popup of actions for one comment and reports the picked action
 * through a listener. The constructor fills the menu once, and the callback maps each picked item
 * id to a CommentOption.
 */
package tv.vhx.comment

import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPopupHelper
import tv.vhx.R
import tv.vhx.VHXApplication

/**
 * Ownership and login state are read only here, so a later change in either does not alter a menu
 * already built.
 */
class CommentOptionsPopupMenu(anchor: View, isOwner: Boolean) {

    enum class CommentOption {
        EDIT,
        COPY,
        DELETE,
        REPORT
    }

    /**
     * While null, a picked item is consumed with no effect.
     */
    var itemSelectedListener: ((CommentOption) -> Unit)? = null

    private val builder = MenuBuilder(anchor.context)
    private val helper = MenuPopupHelper(anchor.context, builder, anchor)

    init {
        builder.rootMenu.add(0, R.id.options_popup_copy, 101, VHXApplication.getString(R.string.item_details_comments_copy_button))
        // Owners get delete and never report; a non-owner gets report only when logged in, so a
        // logged-out non-owner sees copy alone.
        if (isOwner) {
            builder.rootMenu.add(0, R.id.options_popup_delete, 102, VHXApplication.getString(R.string.item_details_comments_delete_button))
        } else if (VHXApplication.preferences.isLoggedIn) {
            // Only logged in users can report
            builder.rootMenu.add(0, R.id.options_popup_report, 103, VHXApplication.getString(R.string.item_details_comments_report_button))
        }
        builder.setCallback(object : MenuBuilder.Callback {

            override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
                when (item?.itemId) {
                    R.id.options_popup_edit -> itemSelectedListener?.invoke(CommentOption.EDIT)
                    R.id.options_popup_copy -> itemSelectedListener?.invoke(CommentOption.COPY)
                    R.id.options_popup_delete -> itemSelectedListener?.invoke(CommentOption.DELETE)
                    R.id.options_popup_report -> itemSelectedListener?.invoke(CommentOption.REPORT)
                }
                // Every selection is reported as handled, including ids with no matching branch.
                return true
            }

            override fun onMenuModeChange(menu: MenuBuilder) {}
        })
    }

    fun show() {
        helper.show()
    }

    fun dismiss() {
        // Skipping an already hidden popup lets dismiss be called repeatedly.
        if (helper.isShowing) {
            helper.dismiss()
        }
    }
}
