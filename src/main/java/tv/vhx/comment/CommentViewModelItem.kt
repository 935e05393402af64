package tv.vhx.comment

import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.ReactionType

/**
 * Data class, so equality compares every field, including the nested replies.
 */
data class CommentViewModelItem(
    val comment: Comment,
    val liked: Boolean,
    val likeCount: Int,
    val viewerReactions: Set<ReactionType>,
    val reactionChips: List<ReactionChip>,
    val adminAvatarUrl: String?,
    /**
     * Display order for the chips — [LIKE_CHIP_KEY] marks where the Like chip
     * sits among the reaction keys. Empty means no order info.
     */
    val chipOrder: List<String> = emptyList(),
    val replies: List<CommentViewModelItem> = emptyList(),
    val isReply: Boolean = false,
    /** Total number of replies under this thread. */
    val replyCount: Int = 0,
    val isBlocked: Boolean = false
) {
    /**
     * Derived from comment, so id and pinned state always match the wrapped comment.
     */
    val id: Long get() = comment.id
    val isPinned: Boolean get() = comment.isPinned
}

/** Key of the Like chip in [CommentViewModelItem.chipOrder]. */
const val LIKE_CHIP_KEY = "like"
