/*
 * Builds a bottom-sheet menu of actions for one comment and reports which action the user picks.
 * show() opens a CommentsOptionsDialogFragment backed by an OptionsAdapter, which chooses the
 * buttons from the comment's deleted state, the login state and the viewer's relationship to the
 * author. Each OptionsViewHolder labels and styles its button from an ItemOption. On a tap it
 * wraps the comment in the matching CommentOption, hands it to itemSelectedListener and closes the
 * dialog.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.api.models.video.comment.getPostedByAuthenticatedUser
import tv.vhx.api.models.video.comment.isUserBlocked
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.extension.setRoundedCorners
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.CommentsOptionsDialogFragment

open class CommentOptionsBottomSheetDialog(
    val comment: LiveComment,
    private val fragmentManager: FragmentManager?,
) {
    /**
     * Kinds of button the sheet can show; stringRes is the label resource each one resolves
     * through getLabel.
     */
    enum class ItemOption(@StringRes val stringRes: Int) {
        COPY(R.string.item_details_comments_copy_button),
        DELETE(R.string.item_details_comments_delete_button),
        REPORT(R.string.item_details_comments_report_button),
        BLOCK(R.string.item_details_comments_block_user_button),
        UNBLOCK(R.string.item_details_comments_unblock_user_button);

        /**
         * Block and unblock labels are format strings filled with the comment's userName, while
         * every other option uses its string unchanged.
         */
        fun getLabel(comment: LiveComment): String {
            return when (this) {
                BLOCK, UNBLOCK -> {
                    VHXApplication.context.run {
                        getString(stringRes, comment.userName)
                    }
                }
                else -> VHXApplication.getString(stringRes)
            }
        }
    }

    /**
     * Value passed to itemSelectedListener; each subclass carries the comment the chosen action
     * applies to.
     */
    sealed class CommentOption(val comment: LiveComment) {
        class Copy(comment: LiveComment) : CommentOption(comment)
        class Delete(comment: LiveComment) : CommentOption(comment)
        class Edit(comment: LiveComment) : CommentOption(comment)
        class Report(comment: LiveComment) : CommentOption(comment)
        class BlockUser(comment: LiveComment) : CommentOption(comment)
        class UnblockUser(comment: LiveComment) : CommentOption(comment)
    }

    /**
     * Set only by show() and read by dismiss(), so dismiss() does nothing until a dialog has been
     * shown.
     */
    private var dialog: CommentsOptionsDialogFragment? = null

    /**
     * Read at tap time, so it can be assigned after show() as long as that happens before the user
     * taps.
     */
    var itemSelectedListener: ((CommentOption) -> Unit)? = null

    /**
     * With a null fragmentManager nothing is shown and dialog stays null.
     */
    open fun show() {
        fragmentManager?.let { fragmentManager ->
            CommentsOptionsDialogFragment().apply {
                adapter = OptionsAdapter()
                show(fragmentManager, tag)
            }.also {
                dialog = it
            }
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    open inner class OptionsAdapter : RecyclerView.Adapter<OptionsViewHolder>() {
        /**
         * The branches are checked in order, so a deleted comment gets no buttons even when the
         * viewer wrote it. For example, a logged-in user viewing someone else's blocked comment
         * gets COPY, REPORT, UNBLOCK.
         */
        private val itemsOptions: List<ItemOption> = when {
            comment.wasDeleted -> listOf()
            !VHXApplication.preferences.isLoggedIn -> listOf(
                ItemOption.COPY
            )

            comment.getPostedByAuthenticatedUser() -> listOf(
                ItemOption.COPY,
                ItemOption.DELETE
            )
            comment.isUserBlocked() -> listOf(ItemOption.COPY, ItemOption.REPORT, ItemOption.UNBLOCK)
            else -> listOf(ItemOption.COPY, ItemOption.REPORT, ItemOption.BLOCK)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionsViewHolder {
            return OptionsViewHolder(parent.inflate(R.layout.dialog_comment_item_options_button))
        }

        override fun onBindViewHolder(holder: OptionsViewHolder, position: Int) {
            // position indexes itemsOptions directly, which stays in range because getItemCount
            // returns the size of the same list.
            holder.bind(itemsOptions[position])
        }

        override fun getItemCount(): Int {
            return itemsOptions.size
        }
    }

    open inner class OptionsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val labelTextView: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)

        /**
         * Sets the label and style, then installs a click handler that maps the ItemOption to its
         * CommentOption.
         */
        open fun bind(itemOption: ItemOption) {
            labelTextView.text = itemOption.getLabel(comment)
            updateLabelTexView(labelTextView, itemOption)
            itemView.onClick {
                val option = when (itemOption) {
                    ItemOption.COPY -> CommentOption.Copy(comment)
                    ItemOption.DELETE -> CommentOption.Delete(comment)
                    ItemOption.REPORT -> CommentOption.Report(comment)
                    ItemOption.BLOCK -> CommentOption.BlockUser(comment)
                    ItemOption.UNBLOCK -> CommentOption.UnblockUser(comment)
                }
                // The listener runs before dismiss(), so it receives the option while the sheet is
                // still attached.
                itemSelectedListener?.invoke(option)
                dismiss()
            }
        }

        open fun updateLabelTexView(textView: TextView, itemOption: ItemOption) {
            // Defaults to the primary text colour, and only the secondary branch below overrides
            // it.
            var textColorAttr: Int = R.attr.accentButtonPrimaryTextColor
            textView.background = when (itemOption) {
                // COPY takes the themed accent background and DELETE the destructive drawable;
                // both keep the primary text colour.
                ItemOption.COPY -> {
                    ThemeManager.getAttributeDrawable(textView.context, R.attr.accentButtonBackground)
                }

                ItemOption.DELETE -> {
                    ContextCompat.getDrawable(
                        textView.context,
                        R.drawable.destructive_button_background
                    )
                }

                else -> {
                    // Report, block and unblock use the secondary text colour with a rounded
                    // background in the secondary button colour.
                    textColorAttr = R.attr.bottomSheetDialogSecondaryButtonTextColor
                    textView.setRoundedCorners(9f/3, ThemeManager.getAttributeColor(
                        textView.context, R.attr.bottomSheetDialogSecondaryButtonColor))
                    // Reassigns whatever background setRoundedCorners left on the view, so the
                    // assignment above does not replace it.
                    textView.background
                }
            }

            textView.setTextColor(ThemeManager.getAttributeColor(textView.context, textColorAttr))
        }
    }
}
