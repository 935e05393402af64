package tv.vhx.comment

/**
 * Optimistic UI layer over the Paging-served comment list. [CommentsOverlayComposer] folds the
 * overlays into the merged PagingData emission.
 */
data class CommentsOverlays(
  /** Comment ids the user just deleted. Filtered out of the base list. */
  val deletedIds: Set<Long> = emptySet(),

  /**
   * Optimistic comments posted by the user. Base rows with the same id are dropped and these
   * rows are inserted after the pinned rows of the merged stream.
   */
  val pendingPosts: List<CommentViewModelItem> = emptyList(),

  /**
   * Pending like/unlike overrides keyed by comment id. Composer rewrites the row's
   * `liked`/`likeCount` from this map.
   */
  val likes: Map<Long, ViewerLikeState> = emptyMap(),

  /**
   * Pending reaction overrides keyed by comment id. Composer rewrites `viewerReactions`,
   * `reactionChips` and `chipOrder` together.
   */
  val reactions: Map<Long, ReactionOverride> = emptyMap(),

  /**
   * Pending reply-count overrides keyed by comment id. Composer rewrites the row's `replyCount`
   * while it still equals the override's baseline. See [ReplyCountOverride].
   */
  val replyCounts: Map<Long, ReplyCountOverride> = emptyMap(),

  /**
   * Customer ids the user has optimistically blocked. Composer rewrites the row's `isBlocked`
   * flag from this set.
   */
  val blockedUsers: Set<String> = emptySet(),
)
