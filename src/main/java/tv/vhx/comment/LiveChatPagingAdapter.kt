/*
 * Shows live chat comments in a paged RecyclerView list, with retry rows for the empty and error
 * states. The DiffUtil callback passed to the parent matches comments by key. Each bind compares a
 * comment with the item below it to decide whether it shows a time separator. Taps on retry rows
 * and on the options button of the viewer's own comments go to the actionHandler as Action values.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.api.models.live.LiveEngagementFirebaseProvider
import tv.vhx.comment.LiveCommentsPagingAdapter.Action
import tv.vhx.comment.LiveCommentsPagingAdapter.CommentItem
import tv.vhx.util.Device

class LiveChatPagingAdapter(private val actionHandler: (Action) -> Unit = {})
    : LiveCommentsPagingAdapter(actionHandler, object : DiffUtil.ItemCallback<CommentItem>() {

    // Chat comments match when their comment keys are equal, so two comments with null comments
    // also match. Any two Empty items match, and so do any two Error items.
    override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
        return if (oldItem is CommentItem.LiveChatComment && newItem is CommentItem.LiveChatComment) {
            oldItem.comment?.key == newItem.comment?.key
        } else if (oldItem is CommentItem.Empty && newItem is CommentItem.Empty) {
            true
        } else if (oldItem is CommentItem.Error && newItem is CommentItem.Error) {
            true
        } else {
            false
        }
    }

    // Only chat comments can count as unchanged. Empty and Error items always count as changed, so
    // DiffUtil rebinds them.
    override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
        return if (oldItem is CommentItem.LiveChatComment && newItem is CommentItem.LiveChatComment) {
            oldItem == newItem
        } else {
            false
        }
    }
}) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveCommentViewHolder {
        // Only type 14 gets the chat layout. Both 15 (Empty) and 17 (Error) use the error layout.
        val layout = if (viewType == 14) {
            R.layout.live_chat_item_layout
        } else {
            R.layout.comments_error_layout
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        // This listener is set only on rows using the error layout, and always sends Retry.
        if (viewType != 14) view.setOnClickListener {
            // On mobile the view is briefly disabled to avoid repeated taps
            if (Device.isMobile()) {
                view.isClickable = false
                view.postDelayed({ view.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
            }
            actionHandler(Action.Retry)
        }
        return LiveCommentViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        val item = getItem(position)
        val result = when (item) {
            is CommentItem.Empty -> 15
            is CommentItem.Error -> 17
            else -> 14
        }
        return result
    }

    override fun onBindViewHolder(holder: LiveCommentViewHolder, position: Int) {
        getItem(position)?.let {
            // On the last row the item is paired with itself. That pair gives no time gap, but
            // isLastItem still turns the separator on.
            val nextItem = getItem(if (super.getItemCount() > position + 1) position + 1 else position)
            val currentCommentItem = updateSeparators(it, nextItem, position == super.getItemCount() - 1)

            // Error items are never bound, so their row keeps the layout as inflated.
            if (currentCommentItem !is CommentItem.Error) {
                holder.bind(currentCommentItem)

                if (currentCommentItem is CommentItem.LiveChatComment) {
                    currentCommentItem.comment?.let { comment ->
                        if (LiveEngagementFirebaseProvider.firebaseInfo.currentUserId == comment.userId) {
                            holder.itemOptions?.setVisibility(View.VISIBLE)
                            holder.itemOptions?.let { options ->
                                options.setOnClickListener {
                                    // On mobile the view is briefly disabled to avoid repeated taps
                                    if (Device.isMobile()) {
                                        options.isClickable = false
                                        options.postDelayed({ options.isClickable = true }, TimeUnit.SECONDS.toMillis(1))
                                    }
                                    actionHandler(Action.OptionsSelected(comment))
                                }
                            }
                        } else {
                            holder.itemOptions?.setVisibility(View.GONE)
                        }
                    }
                }
            }
        }
    }

    // previousCommentItem is the item one position below. The separator is worked out at bind time
    // and set on a copy, so the paged list itself is not changed.
    private fun updateSeparators(commentItem: CommentItem, previousCommentItem: CommentItem?, isLastItem: Boolean): CommentItem {
        val previousActivity = (previousCommentItem as? CommentItem.LiveChatComment)?.comment
        val currentCommentItem = commentItem as? CommentItem.LiveChatComment
        val currentActivity = currentCommentItem?.comment
        if (currentActivity != null && currentCommentItem != null) {
            val current = currentActivity.createdAt
            val previous = previousActivity?.createdAt

            // Example: a comment at 10:20 with the next one at 10:05 is 15 minutes apart, so the
            // separator shows.
            val isOlder = previous != null && isOlderByFifteenMinutes(current, previous)
            val isNextDay = previous != null && isOnDifferentDay(current, previous)

            // Non-chat items, and chat items with a null comment, are returned as they are.
            return currentCommentItem.copy(
                comment = currentActivity.copy(showSeparator = isLastItem || isOlder || isNextDay)
            )
        }
        return commentItem
    }

    private fun isOlderByFifteenMinutes(firstDate: Date, secondDate: Date): Boolean {
        // The second date is subtracted from the first, so if the first date is earlier the
        // difference is negative and the result is false.
        return firstDate.time - secondDate.time >= TimeUnit.MINUTES.toMillis(15)
    }

    private fun isOnDifferentDay(firstDate: Date, secondDate: Date): Boolean {
        val first = Calendar.getInstance()
        first.time = firstDate
        val second = Calendar.getInstance()
        second.time = secondDate
        // Only the day of the year is compared, in the default time zone. Example: 23:55 and 00:02
        // are 7 minutes apart but on different days, so this returns true.
        return first.get(Calendar.DAY_OF_YEAR) != second.get(Calendar.DAY_OF_YEAR)
    }
}
