/*
 * Builds the ordered list of option rows from the flags passed to show, maps each option to its
 * caller-supplied callback, and hands both to a CommentsOptionsDialogFragment through a private
 * RecyclerView adapter. Each row's view holder sets the label text and the button styling for its
 * option. A tap on a row runs the matching callback and then dismisses the dialog. Nothing is kept
 * between calls, so each show starts from fresh option and callback lists.
 */
package tv.vhx.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.inflate
import tv.vhx.extension.setRoundedCorners
import tv.vhx.util.Device
import tv.vhx.util.ui.theme.ThemeManager
import tv.vhx.video.CommentsOptionsDialogFragment

/**
 * The options dialog for a comment:
 *
 * - your own comment → **Copy Comment** + **Delete**
 * - someone-else's comment → **Copy Comment** + **Report** + **Block** [name]
 *   (or **Unblock** when you've already blocked them)
 *
 * Block/Unblock are only offered when [canBlock] is true.
 */
object CommentOptions {

    /**
     * Each entry carries the string resource used for its row label; the entries are also the keys
     * of the callback map built in show.
     */
    private enum class Option(val stringRes: Int) {
        COPY(R.string.item_details_comments_copy_button),
        DELETE(R.string.item_details_comments_delete_button),
        REPORT(R.string.item_details_comments_report_button),
        BLOCK(R.string.item_details_comments_block_user_button),
        UNBLOCK(R.string.item_details_comments_unblock_user_button)
    }

    fun show(
        fragmentManager: FragmentManager,
        isOwnComment: Boolean,
        authorName: String,
        canBlock: Boolean,
        isBlocked: Boolean,
        onCopy: () -> Unit,
        onDelete: () -> Unit,
        onReport: () -> Unit,
        onBlock: () -> Unit,
        onUnblock: () -> Unit
    ) {
        // List order is row order, for example: own comment gives [COPY, DELETE]; another user's
        // comment with canBlock and isBlocked gives [COPY, REPORT, UNBLOCK]; with canBlock false
        // it gives [COPY, REPORT].
        val options = buildList {
            add(Option.COPY)
            if (isOwnComment) {
                add(Option.DELETE)
            } else {
                add(Option.REPORT)
                if (canBlock) add(if (isBlocked) Option.UNBLOCK else Option.BLOCK)
            }
        }
        // Every Option has an entry here, so the lookup below finds a callback for any row that
        // can be shown.
        val callbacks = mapOf(
            Option.COPY to onCopy,
            Option.DELETE to onDelete,
            Option.REPORT to onReport,
            Option.BLOCK to onBlock,
            Option.UNBLOCK to onUnblock
        )
        // The adapter is set before show, so the list has its rows once the dialog's views are
        // built.
        val dialog = CommentsOptionsDialogFragment()
        // The callback runs before dismiss, so it executes while the dialog is still attached.
        dialog.adapter = OptionsAdapter(options, authorName) { option ->
            callbacks[option]?.invoke()
            dialog.dismiss()
        }
        dialog.show(fragmentManager)
    }

    private class OptionsAdapter(
        private val options: List<Option>,
        private val authorName: String,
        private val onSelected: (Option) -> Unit
    ) : RecyclerView.Adapter<OptionViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder =
            OptionViewHolder(parent.inflate(R.layout.dialog_comment_item_options_button))

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            // Position indexes straight into options, so row count and order match the list built
            // in show.
            holder.bind(options[position], authorName, onSelected)
        }

        override fun getItemCount(): Int = options.size
    }

    private class OptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        /**
         * Looked up once per holder and reused each time the holder is rebound to another option.
         */
        private val label: TextView = itemView.findViewById(R.id.dialog_item_options_button_label)

        fun bind(option: Option, authorName: String, onSelected: (Option) -> Unit) {
            val labelText = when (option) {
                // Block/Unblock labels include the author's name.
                Option.BLOCK, Option.UNBLOCK -> VHXApplication.context.getString(option.stringRes, authorName)
                else -> VHXApplication.getString(option.stringRes)
            }
            label.text = labelText
            applyStyle(option)
            // One second in milliseconds, i.e. 1000.
            val cooldown = TimeUnit.SECONDS.toMillis(1)
            itemView.setOnClickListener {
                // Disable the click for a second on mobile to prevent multiple taps.
                if (Device.isMobile()) {
                    itemView.isClickable = false
                    // Restores clicks after the 1000 ms cooldown; on other devices the row never
                    // stops being clickable.
                    itemView.postDelayed({ itemView.isClickable = true }, cooldown)
                }
                // Runs on every device, whether or not the cooldown applied.
                onSelected(option)
            }
        }

        private fun applyStyle(option: Option) {
            val context = label.context
            // Primary actions (Copy / Delete) get the accent button treatment;
            // secondary (Report / Block / Unblock) the quiet secondary button.
            label.background = when (option) {
                Option.COPY -> ThemeManager.getAttributeDrawable(context, R.attr.accentButtonBackground)
                Option.DELETE -> ContextCompat.getDrawable(context, R.drawable.destructive_button_background)
                else -> {
                    // This branch yields label.background as it stands after setRoundedCorners, so
                    // the assignment keeps whatever background that call leaves on the label.
                    label.setRoundedCorners(SECONDARY_CORNER_RADIUS_DP, ThemeManager.getAttributeColor(context, R.attr.bottomSheetDialogSecondaryButtonColor))
                    label.background
                }
            }
            // Text colour follows the same split as the background: COPY and DELETE share one
            // colour attribute, every other option the secondary one.
            val textColorRes = when (option) {
                Option.COPY, Option.DELETE -> R.attr.accentButtonPrimaryTextColor
                else -> R.attr.bottomSheetDialogSecondaryButtonTextColor
            }
            label.setTextColor(ThemeManager.getAttributeColor(context, textColorRes))
        }

        companion object {
            /**
             * A float in dp, passed to setRoundedCorners for the secondary rows.
             */
            private const val SECONDARY_CORNER_RADIUS_DP = 3f
        }
    }
}
