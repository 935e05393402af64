package tv.vhx.comment

import tv.vhx.api.models.video.comment.AdminLikesResponse
import tv.vhx.api.models.video.comment.Comment
import tv.vhx.api.models.video.comment.CommentLikesResponse
import tv.vhx.api.models.video.comment.CommentReactionsResponse
import tv.vhx.api.models.video.comment.CommentsPage
import tv.vhx.api.models.video.comment.ReactionType

/**
 * Pure merge of a comments page with the viewer likes, viewer reactions and admin likes
 * into the flat view-model list the UI binds. The three overlays are joined by `comment.id`.
 *
 * No I/O and no Android types.
 */
object CommentsMerger {

    /** Sort the breakdown into `{type,count}` chips: count desc, then enum order. */
    fun reactionChips(reactionsCount: Map<String, Int>?): List<ReactionChip> =
        (reactionsCount ?: emptyMap())
            .filterValues { it > 0 }
            .mapNotNull { (key, count) ->
                ReactionType.fromValue(key)?.let { ReactionChip(it, count) }
            }
            .sortedWith(
                compareByDescending<ReactionChip> { it.count }
                    .thenBy { it.type.ordinal }
            )

    /**
     * The action-row bubble order: `like` plus each reaction chip, ranked by count
     * desc, ties by enum order with `like` first. Returns reaction value keys or `like`.
     */
    fun chipOrder(likeCount: Int, reactionChips: List<ReactionChip>): List<String> {
        val slots = buildList {
            // Tie-break -1 sorts before every enum ordinal, so like wins any tie. Example: like 2,
            // one reaction at 5 and one at 2 gives reaction, like, reaction.
            add(Slot("like", likeCount, tieBreak = -1))
            for (chip in reactionChips) {
                add(Slot(chip.type.value, chip.count, tieBreak = chip.type.ordinal))
            }
        }
        return slots
            .sortedWith(
                compareByDescending<Slot> { it.count }
                    .thenBy { it.tieBreak }
            )
            .map { it.key }
    }

    fun merge(
        page: CommentsPage,
        adminLikes: AdminLikesResponse,
        viewerLikes: CommentLikesResponse?,
        viewerReactions: CommentReactionsResponse?
    ): List<CommentViewModelItem> {
        // Built once per page, so every comment and nested reply shares the same lookups.
        val overlays = overlays(adminLikes, viewerLikes, viewerReactions)
        return page.items.map { comment -> overlays.merge(comment) }
    }

    /** Merge a single comment. */
    fun merge(
        comment: Comment,
        adminLikes: AdminLikesResponse,
        viewerLikes: CommentLikesResponse?,
        viewerReactions: CommentReactionsResponse?
    ): CommentViewModelItem =
        overlays(adminLikes, viewerLikes, viewerReactions).merge(comment)

    private fun overlays(
        adminLikes: AdminLikesResponse,
        viewerLikes: CommentLikesResponse?,
        viewerReactions: CommentReactionsResponse?
    ): Overlays {
        // A null response means the viewer liked nothing.
        val likedIds = viewerLikes?.likedCommentIds?.toHashSet() ?: emptySet<Long>()
        // Null means no viewer reactions; if a comment id repeats, associate keeps its last entry.
        val reactionsById = viewerReactions?.items
            ?.associate { it.commentId to it.reactionTypes }
            ?: emptyMap()
        // Only the first admin avatar is kept; an empty avatar list maps to null, the same as an
        // absent id.
        val adminAvatarById = adminLikes.items.associate { item ->
            item.commentId to item.adminLikeAvatarUrls.firstOrNull()?.avatarUrl
        }
        return Overlays(likedIds, reactionsById, adminAvatarById)
    }

    private data class Overlays(
        val likedIds: Set<Long>,
        val reactionsByComment: Map<Long, List<String>>,
        val adminAvatarByComment: Map<Long, String?>
    ) {
        fun merge(comment: Comment): CommentViewModelItem {
            val likedByViewer = comment.id in likedIds
            // Never show a like count below the viewer's own like.
            val likeCount = maxOf(comment.likeCount, if (likedByViewer) 1 else 0)
            // Reaction values that ReactionType does not recognise are dropped, as in
            // reactionChips.
            val viewerReacted = (reactionsByComment[comment.id].orEmpty())
                .mapNotNull { ReactionType.fromValue(it) }
                .toSet()
            val chips = reactionChips(comment.reactionsCount)
            val adminAvatar = adminAvatarByComment[comment.id]
            // Uses the adjusted like count, so the viewer's own like can move the like bubble.
            val order = chipOrder(likeCount, chips)
            // Replies are merged recursively with these same overlays; null replies become an
            // empty list.
            val replies = comment.replies?.map { merge(it) } ?: emptyList()
            return CommentViewModelItem(
                comment = comment,
                liked = likedByViewer,
                likeCount = likeCount,
                viewerReactions = viewerReacted,
                reactionChips = chips,
                adminAvatarUrl = adminAvatar,
                chipOrder = order,
                replies = replies,
                replyCount = comment.replies?.size ?: 0
            )
        }
    }

    /** One bubble slot: the chip key, its count, and its enum tie-break rank. */
    internal data class Slot(val key: String, val count: Int, val tieBreak: Int)
}
