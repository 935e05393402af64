/*
 * Holds one live chat message and converts it into the comment item that LiveCommentsPagingAdapter
 * shows, filling fields the chat lacks with fixed placeholder values.
 */
package tv.vhx.api.models.live

import java.util.Date

import tv.vhx.api.models.Customer
import tv.vhx.api.models.Link
import tv.vhx.api.models.video.comment.CommentEmbedded
import tv.vhx.api.models.video.comment.CommentLinks
import tv.vhx.api.models.video.comment.LiveComment
import tv.vhx.comment.LiveCommentsPagingAdapter
import tv.vhx.util.Branded

/**
 * Every field has a default, so a missing createdAt stays 0 and converts to the epoch date.
 */
data class LiveChatMessage(
    val contents: String? = null,
    val createdAt: Long = 0,
    val user: LiveEngagementUser? = null,
    val key: String? = null
) {
    companion object {
        fun toLiveChatComment(chat: LiveChatMessage): LiveCommentsPagingAdapter.CommentItem.LiveChatComment {
            // Missing contents become empty text. updatedAt is the time of conversion, not of the
            // message. avatarUrl is kept only for creators and is empty otherwise, and siteId
            // comes from the branded site rather than the message.
            val liveComment = LiveComment(
                links = CommentLinks(Link(""), Link("")),
                0L,
                embedded = CommentEmbedded(
                    Customer(chat.user?.id, null, chat.user?.displayName, ""),
                    null
                ),
                0,
                content = chat.contents ?: "",
                0,
                createdAt = Date(chat.createdAt),
                updatedAt = Date(),
                "",
                siteId = Branded.siteId.toLong(),
                avatarUrl = if (chat.user?.isCreator == true) chat.user?.avatarUrl else "",
                key = chat.key,
                isCreator = chat.user?.isCreator == true
            )
            return LiveCommentsPagingAdapter.CommentItem.LiveChatComment(liveComment, false)
        }
    }
}
