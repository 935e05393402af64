/*
 * Shows a paged list of live comments, replies, an empty-state message and an error row, and turns
 * taps into Action events passed to the actionHandler lambda. Paging supplies CommentItem values,
 * getItemViewType maps each one to a numeric view type, and onCreateViewHolder inflates the layout
 * for that type. onBindViewHolder then fills the row. Every inflated view first gets a Retry click
 * listener. For Comment and Reply rows, binding replaces it with a selection listener and also
 * adds a long-press listener.
 */
package tv.vhx.comment

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.paging.PagingDataAdapter
import androidx.recyclerview.widget.DiffUtil
import java.util.concurrent.TimeUnit
import tv.vhx.R
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.extension.onLongClick
import tv.vhx.extension.setPadding
import tv.vhx.util.Device

/**
 * When diffCallback is null, the inline default below is used.
 */
open class LiveCommentsPagingAdapter(
    private val actionHandler: (action: Action) -> Unit = { },
    diffCallback: DiffUtil.ItemCallback<CommentItem>? = null
) : PagingDataAdapter<LiveCommentsPagingAdapter.CommentItem, LiveCommentViewHolder>(
    diffCallback ?: object : DiffUtil.ItemCallback<CommentItem>() {
        // Two items count as the same row when both are Comment or both are Reply with equal
        // comment ids, or when both are Empty, or both are Error. Any other pairing returns false,
        // including two QnAComment or two LiveChatComment items with the same id.
        override fun areItemsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
            return when {
                oldItem is CommentItem.Comment && newItem is CommentItem.Comment -> oldItem.comment.id == newItem.comment.id
                oldItem is CommentItem.Reply && newItem is CommentItem.Reply -> oldItem.comment.id == newItem.comment.id
                oldItem is CommentItem.Empty && newItem is CommentItem.Empty -> true
                else -> oldItem is CommentItem.Error && newItem is CommentItem.Error
            }
        }

        // Error is not a data class, so two separate Error instances never compare equal here.
        // QnAComment's equality also compares its callback reference.
        override fun areContentsTheSame(oldItem: CommentItem, newItem: CommentItem): Boolean {
            return oldItem == newItem
        }
    }
) {
    // Comment item list for comment list UI
    sealed class CommentItem {
        data class Comment(
            val comment: LiveComment,
            val isBlocked: Boolean
        ) : CommentItem()

        data class Reply(
            val comment: LiveComment,
            val parent: LiveComment,
            val isBlocked: Boolean
        ) : CommentItem()

        /**
         * onThumbsUpClicked is a mutable var, and as a constructor property it takes part in
         * equals and hashCode.
         */
        data class QnAComment(
            val comment: LiveComment,
            val isBlocked: Boolean,
            var onThumbsUpClicked: (() -> Unit)? = null
        ) : CommentItem()

        data class LiveChatComment(
            val comment: LiveComment,
            val isBlocked: Boolean
        ) : CommentItem()

        data class Empty(
            val message: String
        ) : CommentItem()

        class Error(
            val error: Exception
        ) : CommentItem()
    }

    // In this adapter only Retry, SelectedComment and LongPressedComment are ever sent to
    // actionHandler.
    sealed class Action {
        class OptionsSelected(val comment: LiveComment) : Action()
        class ThumbsUpPressed(val comment: LiveComment) : Action()
        class SelectedComment(val comment: LiveComment) : Action()
        class LongPressedComment(val comment: LiveComment) : Action()
        object Retry : Action()
    }

    // Each variant wraps exactly one LiveChatComment item.
    sealed class DataActions {
        data class InsertItemHeader(val liveChatComment: CommentItem.LiveChatComment) : DataActions()
        data class InsertItemFooter(val liveChatComment: CommentItem.LiveChatComment) : DataActions()
        data class Remove(val liveChatComment: CommentItem.LiveChatComment) : DataActions()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LiveCommentViewHolder {
        // Types 14 and 18 share the comment layout, and 15 gives the empty layout. Type 17 and any
        // unknown type fall back to the error layout.
        val layoutRes = when (viewType) {
            14,
            18 -> {
                R.layout.live_comment_layout
            }
            15 -> {
                R.layout.no_comments_layout
            }
            17 -> {
                R.layout.comments_error_layout
            }
            else -> {
                R.layout.comments_error_layout
            }
        }
        val view = LayoutInflater.from(parent.context).inflate(
            layoutRes,
            parent,
            false
        )
        // One second, which is 1000 ms.
        val retryDebounceTimeMs = TimeUnit.SECONDS.toMillis(1)
        // This is set on every inflated view, whatever its type, so an error row fires Retry when
        // tapped.
        view.setOnClickListener {
            // On mobile, the view stops being clickable for 1000 ms after a tap, which drops
            // repeated taps in that window.
            if (Device.isMobile()) {
                view.isClickable = false
                view.postDelayed(
                    {
                        view.isClickable = true
                    },
                    retryDebounceTimeMs
                )
            }
            actionHandler(Action.Retry)
        }
        return LiveCommentViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        // A null item, such as a paging placeholder, falls into the else branch and gets type 14.
        return when (val item = getItem(position)) {
            is CommentItem.Empty -> {
                15
            }
            is CommentItem.Error -> {
                17
            }
            else -> {
                14
            }
        }
    }

    override fun onBindViewHolder(holder: LiveCommentViewHolder, position: Int) {
        // Null placeholders are left unbound.
        this.getItem(position)?.let { commentItem ->
            when (commentItem) {
                is CommentItem.Empty -> {
                    holder.noContentMessage = commentItem.message
                    // Bottom padding is removed only when the empty message is the sole row,
                    // because itemCount is at most 1.
                    if (itemCount <= 1) {
                        holder.itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.setPadding(bottom = 0)
                    }
                }
                is CommentItem.Error -> {
                    // Nothing to bind; retry is handled by the click listener set in onCreateViewHolder
                }
                else -> {
                    holder.bind(commentItem)
                    // Only Comment and Reply items get comment click handling. For other kinds,
                    // comment stays null.
                    val comment = (commentItem as? CommentItem.Comment)?.comment
                        ?: (commentItem as? CommentItem.Reply)?.comment

                    if (comment != null) {
                        // This replaces the Retry listener attached in onCreateViewHolder and uses
                        // the same one-second mobile debounce.
                        holder.itemView.setOnClickListener {
                            if (Device.isMobile()) {
                                it.isClickable = false
                                it.postDelayed(
                                    {
                                        it.isClickable = true
                                    },
                                    TimeUnit.SECONDS.toMillis(1)
                                )
                            }
                            actionHandler(Action.SelectedComment(comment))
                        }

                        holder.itemView.onLongClick {
                            // The action is sent only when the holder has a commentAnchor. The
                            // lambda still returns true when nothing is sent.
                            holder.commentAnchor?.let {
                                actionHandler(Action.LongPressedComment(comment))
                            }
                            true
                        }
                    }
                }
            }
        }
    }
}
