/*
 * Binds four kinds of comment item (live chat, Q&A, threaded comment and reply) onto one recycled
 * row layout, and looks up each optional child view once at construction. bind picks a branch by
 * item type. The comment and reply branches share bindComment: the reply branch indents the avatar
 * first, and the comment branch restores the margin captured at construction, so a row reused from
 * a reply does not stay indented. Live chat and Q&A rows build a SpannableString that puts the
 * user name, bolded and sized, ahead of the text. getTime turns creation dates into relative
 * strings.
 */
package tv.vhx.comment

import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.ui.AvatarView
import tv.vhx.util.CenteredImageSpan
import tv.vhx.util.DateUtils
import tv.vhx.util.SizeHelper
import tv.vhx.util.time.ReadableRelativeTimeSpan
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

class LiveCommentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val commentContent: TextView? = itemView.findViewById(R.id.comment_content)
    private var commentUser: TextView? = itemView.findViewById(R.id.comment_user)
    private var commentAmountText: TextView? = itemView.findViewById(R.id.comments_amount)
    private var commentAvatar: AvatarView? = itemView.findViewById(R.id.comment_avatar)
    private var separatorText: AppCompatTextView? = itemView.findViewById(R.id.time_separator_text)
    private var separatorContainer: ConstraintLayout? = itemView.findViewById(R.id.time_separator)
    private var pinIcon: AppCompatImageView? = itemView.findViewById(R.id.pin_imageview)
    private var pinnedBackground: View? = itemView.findViewById(R.id.pinnedBackground)
    var commentAnchor: View? = itemView.findViewById(R.id.comment_anchor)
    var itemOptions: ImageView? = itemView.findViewById(R.id.live_chat_item_options)
    var thumbsUpButton: ThumbsUpButton? = itemView.findViewById(R.id.thumbs_up)
    /**
     * The avatar's left margin as inflated, read once before any reply binding changes it, or 0
     * when the avatar or its margin params are absent.
     */
    private val defaultAvatarLeftMargin: Int = (commentAvatar?.layoutParams as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0

    fun bind(item: LiveCommentsPagingAdapter.CommentItem) {
        // Any item kind not matched here falls to else and leaves the row as it was.
        when (item) {
            is LiveCommentsPagingAdapter.CommentItem.LiveChatComment -> {
                bindLiveChatComment(item.comment)
            }
            is LiveCommentsPagingAdapter.CommentItem.QnAComment -> {
                bindQnAComment(item.comment, item.comment.thumbsUp)
            }
            is LiveCommentsPagingAdapter.CommentItem.Comment -> {
                (commentAvatar?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    // Restores the inflated margin because this holder may last have shown a
                    // reply, which moved the avatar right.
                    it.leftMargin = defaultAvatarLeftMargin
                    commentAvatar?.layoutParams = it
                }
                bindComment(item.comment, item.isBlocked)
            }
            is LiveCommentsPagingAdapter.CommentItem.Reply -> {
                bindReply(item.comment, item.isBlocked)
            }
            else -> Unit
        }
    }

    /**
     * Fills content, user name, the time-and-replies line and the avatar. showNumberOfReplies is
     * false only for replies, so their line shows just the time.
     */
    private fun bindComment(comment: LiveComment, isBlocked : Boolean = false, showNumberOfReplies : Boolean = true) {
        when (isBlocked) {
            true -> {
                // A blocked comment shows placeholder strings for both content and user, but its
                // avatar and initials are still taken from the comment below.
                commentContent?.text = VHXApplication.getString(R.string.item_details_comments_blocked_comment)
                commentUser?.text = VHXApplication.getString(R.string.item_details_comments_blocked_user)
            }

            false -> {
                commentContent?.text = formattedContent(comment)
                commentUser?.text = comment.userName
            }
        }

        var replyString  = getTime(comment.createdAt)
        if (showNumberOfReplies) {
            // Exactly 1 picks the singular string and any other count the plural. For example, 3
            // replies gives "<time> • <plural text with 3> • <reply label>".
            val literalString = when (comment.numberOfReplies) {
                1 -> itemView.resources.getString(R.string.item_details_comments_replies_count_text)
                else -> itemView.resources.getString(R.string.item_details_comments_replies_count_plural_text)
            }
            val formattedRepliesCount = String.format(literalString, comment.numberOfReplies)
            // Zero replies adds no count segment, but the reply label below is still appended.
            replyString += if (comment.numberOfReplies > 0) { " • $formattedRepliesCount" } else { "" }
            replyString += " • ${itemView.context.getString(R.string.item_details_comments_reply_button)}"
        }

        commentAmountText?.text = replyString

        val avatarUrl = comment.avatar?.small
        commentAvatar?.setInitialsFromString(comment.userName)
        commentAvatar?.loadAvatarFromUrl(avatarUrl)
    }

    private fun bindReply(comment: LiveComment, isBlocked: Boolean) {
        // Everything runs inside commentContent?.run, so nothing is bound when the row has no
        // content view.
        commentContent?.run {
            val avatarLayoutParams = (commentAvatar?.layoutParams as? ViewGroup.MarginLayoutParams)
            commentAvatar?.let {
                it.context?.let { context ->
                    avatarLayoutParams?.leftMargin = SizeHelper.getPixels(context, 48.0f)
                }
            }
            // Reassigning the params makes the view lay out again with the changed margin.
            commentAvatar?.layoutParams = avatarLayoutParams
            bindComment(comment, isBlocked, false)
        }
    }

    private fun bindLiveChatComment(comment: LiveComment) {
        // Three spaces separate name and text. The host tag image below is placed over the middle
        // one.
        val resultString = "${comment.userName}   ${formattedContent(comment)}"
        val userNameStartIndex = resultString.indexOf(comment.userName)
        val userNameEndIndex = userNameStartIndex + comment.userName.length
        val spannableString = SpannableString(resultString)

        // Converts 15 sp to pixels with scaledDensity, so the name size follows the user's font
        // scale.
        val innerTextSize = 15.0f * VHXApplication.context.resources.displayMetrics.scaledDensity
        val userNameSpanSize = AbsoluteSizeSpan(innerTextSize.toInt())

        // Holders are recycled, so the separator is explicitly shown or hidden for every comment.
        separatorContainer?.visibility = when (comment.showSeparator) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        separatorText?.text = DateUtils.getLiveChatFormattedTime(comment.createdAt).uppercase()

        if (userNameStartIndex != -1) {
            setUserNameSpan(listOf(userNameSpanSize, StyleSpan(Typeface.BOLD)), userNameStartIndex, userNameEndIndex, spannableString)
            if (comment.isCreator) {
                val drawable = AppCompatResources.getDrawable(VHXApplication.context, R.drawable.ic_live_chat_host_tag)
                drawable?.let {
                    drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
                    // Covers the single character at userNameEndIndex + 1. For the name "Ann", the
                    // end index is 3 and the image replaces index 4, the second of the three
                    // spaces.
                    spannableString.setSpan(CenteredImageSpan(drawable), userNameEndIndex + 1, userNameEndIndex + 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
            }
            commentContent?.text = spannableString
        } else {
            commentContent?.text = spannableString
        }

        separatorContainer?.visibility = when (comment.showSeparator) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        separatorText!!.text = DateUtils.getLiveChatFormattedTime(comment.createdAt).uppercase()
        // Live chat rows hide the time line. bindQnAComment shows it again.
        commentAmountText?.visibility = View.GONE

        commentAvatar?.setInitialsFromString(comment.userName)
        // A fixed default image is loaded when the comment has no avatar URL.
        commentAvatar?.loadAvatarFromUrl(comment.avatarUrl
                ?: "https://i.vimeocdn.com/portrait/defaults-blue_75x75.png")
    }

    /**
     * Lays out the name on its own line above the text, marks pinned questions, and shows the vote
     * count and the user's vote state.
     */
    private fun bindQnAComment(comment: LiveComment, thumbsUp: Long?) {
        val resultString = "${comment.userName} \n${formattedContent(comment)}"
        val userNameStartIndex = resultString.indexOf(comment.userName)
        val userNameEndIndex = resultString.indexOf(comment.userName) + comment.userName.length
        val spannableString = SpannableString(resultString)

        val innerTextSize = 15.0f * VHXApplication.context.resources.displayMetrics.scaledDensity
        val userNameSpanSize = AbsoluteSizeSpan(innerTextSize.toInt())

        if (userNameStartIndex != -1) {
            setUserNameSpan(listOf(userNameSpanSize, StyleSpan(Typeface.BOLD)), userNameStartIndex, userNameEndIndex, spannableString)
        }

        commentContent?.text = spannableString

        // The pin icon and pinned background toggle together, and both are reset on every bind
        // because rows are reused.
        pinIcon?.visibility = when (comment.isPinned) {
            true -> View.VISIBLE
            false -> View.GONE
        }
        pinnedBackground?.visibility = when (comment.isPinned) {
            true -> View.VISIBLE
            false -> View.GONE
        }

        // Re-shown explicitly since a live chat bind on this holder sets it to GONE.
        commentAmountText?.visibility = View.VISIBLE
        commentAmountText?.text = getTime(comment.createdAt)

        commentAvatar?.setInitialsFromString(comment.userName)
        commentAvatar?.loadAvatarFromUrl(comment.avatarUrl
                ?: "https://i.vimeocdn.com/portrait/defaults-blue_75x75.png")

        thumbsUpButton?.setCount(thumbsUp)
        // A null userVoted counts as not voted.
        thumbsUpButton?.setThumbsUpEnabled(comment.userVoted == true)
    }

    private fun setUserNameSpan(styleSpans: List<Any>, startIndex: Int, endIndex: Int, spannableString: SpannableString){
        // Every span covers the same range. Exclusive-exclusive bounds keep them from growing over
        // text inserted at either edge.
        styleSpans.forEach { spannableString.setSpan(it, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)}
    }

    /**
     * Deltas under 60 seconds give the "now" string. For example, 45 000 ms becomes 45 s and
     * yields "now", while 90 000 ms becomes 90 s and is formatted by ReadableRelativeTimeSpan into
     * the past-time string.
     */
    private fun getTime(createdAt: Date): String {
        val now = Calendar.getInstance().time
        val timeDeltaInMillis = now.time - createdAt.time
        val shouldUseNowFormat = TimeUnit.MILLISECONDS.toSeconds(timeDeltaInMillis) < 60
        return when (shouldUseNowFormat) {
            true -> itemView.context.getString(R.string.general_time_since_now_format)
            false -> {
                val timeText = ReadableRelativeTimeSpan.fromMilliseconds(timeDeltaInMillis)
                itemView.context.getString(R.string.general_time_since_past_format, timeText)
            }
        }
    }

    /**
     * Looks up the message view on every access instead of caching it. Reading yields an empty
     * string when the view or its text is missing, and writing then does nothing.
     */
    var noContentMessage: String
        get() = itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.text?.toString() ?: ""
        set(value) {
            itemView.findViewById<TextView>(R.id.no_comments_message_textview)?.text = value
        }

    /**
     * Integer constants for other code to use. Nothing in this class reads them.
     */
    companion object {

        const val COMMENTS = 14

        const val NO_COMMENTS = 15

        const val ERROR = 17

        const val REPLY = 18
    }
}
