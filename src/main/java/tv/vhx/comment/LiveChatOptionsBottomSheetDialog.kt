/*
 * Live-chat variant of the comment options sheet that always offers Copy and Delete, whatever the
 * comment or login state. It overrides show() to attach its own OptionsAdapter, whose holders are
 * this class's OptionsViewHolder. It also keeps its own dialog reference, which those holders use
 * to close the sheet after forwarding the choice to the inherited itemSelectedListener.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import tv.vhx.R
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.extension.inflate
import tv.vhx.extension.onClick
import tv.vhx.video.CommentsOptionsDialogFragment

class LiveChatOptionsBottomSheetDialog(liveChatComment: LiveComment,
                              fragmentManager: FragmentManager?)
    : CommentOptionsBottomSheetDialog(liveChatComment, fragmentManager) {

    /**
     * Held here because the parent's dialog and fragmentManager are private and cannot be reached
     * from this subclass.
     */
    private var dialog: CommentsOptionsDialogFragment? = null
    private val fragmentManager: FragmentManager? = fragmentManager

    /**
     * Same flow as the parent, except that it uses this class's OptionsAdapter and stores the
     * fragment in this class's dialog.
     */
    override fun show() {
        fragmentManager?.let { fragmentManager ->
            CommentsOptionsDialogFragment().apply {
                adapter = OptionsAdapter()
                show(fragmentManager, tag)
            }.also {
                dialog = it
            }
        }
    }

    inner class OptionsAdapter: CommentOptionsBottomSheetDialog.OptionsAdapter() {
        /**
         * A fixed list, so no buttons depend on deletion, login or block state.
         */
        private val itemsOptions: List<ItemOption> = listOf(ItemOption.COPY, ItemOption.DELETE)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionsViewHolder {
            return OptionsViewHolder(parent.inflate(R.layout.dialog_comment_item_options_button))
        }

        override fun onBindViewHolder(holder: CommentOptionsBottomSheetDialog.OptionsViewHolder, position: Int) {
            // The cast succeeds because onCreateViewHolder above only creates this subclass. If it
            // failed, the row would be left unbound.
            val liveChatOptionsViewHolder = holder as? OptionsViewHolder
            liveChatOptionsViewHolder?.bindView(itemsOptions[position])
        }

        override fun getItemCount(): Int {
            return itemsOptions.size
        }
    }

    inner class OptionsViewHolder(itemView: View) : CommentOptionsBottomSheetDialog.OptionsViewHolder(itemView) {
        private val labelTextView: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)

        fun bindView(itemOption: ItemOption) {
            labelTextView.text = itemOption.getLabel(comment)

            // Reuses the parent styling, so COPY gets the accent look and DELETE the destructive
            // one.
            super.updateLabelTexView(labelTextView, itemOption)

            itemView.onClick {
                val option = when (itemOption) {
                    ItemOption.COPY -> CommentOption.Copy(comment)
                    ItemOption.DELETE -> CommentOption.Delete(comment)
                    ItemOption.REPORT -> CommentOption.Report(comment)
                    ItemOption.BLOCK -> CommentOption.BlockUser(comment)
                    ItemOption.UNBLOCK -> CommentOption.UnblockUser(comment)
                }
                itemSelectedListener?.invoke(option)
                // Closes the fragment stored by this class's show(); if show() never ran, dialog
                // is null and nothing happens.
                dialog?.dismiss()
            }
        }
    }
}
