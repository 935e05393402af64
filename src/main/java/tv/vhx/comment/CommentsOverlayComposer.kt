package tv.vhx.comment

import androidx.paging.PagingData
import androidx.paging.filter
import androidx.paging.insertSeparators
import androidx.paging.map

/**
 * Composes the base list with the current overlays and the per-item reaction-chip order map into
 * a merged Paging stream.
 *
 * Deletes are filtered first, then base rows matching pending posts are dropped and the pending
 * posts are inserted. The per-item overrides are applied last, so they also reach the inserted
 * pending posts.
 */
object CommentsOverlayComposer {
  fun compose(
    base: PagingData<CommentViewModelItem>,
    overlays: CommentsOverlays,
    chipOrder: MutableMap<Long, List<String>>,
  ): PagingData<CommentViewModelItem> {
    var data = base

    // 1. Hide comments the user just deleted.
    if (overlays.deletedIds.isNotEmpty()) {
      data = data.filter { it.id !in overlays.deletedIds }
    }

    // 2. Drop base rows that a pending optimistic post replaces, so the post isn't shown twice.
    if (overlays.pendingPosts.isNotEmpty()) {
      val pendingIds = overlays.pendingPosts.mapTo(LinkedHashSet()) { it.id }
      data = data.filter { it.id !in pendingIds }

      // Insert each pending post right after the pinned rows: the slot before must be the start
      // of the list or a pinned row, the slot after the end of the list or an unpinned row.
      for (pending in overlays.pendingPosts) {
        // Each pass inserts one post where the pinned rows end. If the inserted posts are
        // unpinned, each later pass lands ahead of the earlier ones, so the posts show in reverse
        // list order.
        data = data.insertSeparators { before, after ->
          val canAddBetween =
            (before == null || before.isPinned) &&
              (after == null || !after.isPinned)
          if (canAddBetween) pending else null
        }
      }
    }

    // 3. Apply the per-item overrides. Reaction-chip order is composed right after the reaction
    //    overlay so the chip order reflects the overridden chips.
    return data.map {
      val liked = applyLikeOverride(it, overlays.likes)
      val reacted = applyReactionOverride(liked, overlays.reactions)
      val ordered = applyChipOrder(reacted, chipOrder)
      val counted = applyReplyCount(ordered, overlays.replyCounts)
      applyBlocked(counted, overlays.blockedUsers)
    }
  }

  fun applyLikeOverride(
    item: CommentViewModelItem,
    overrides: Map<Long, ViewerLikeState>,
  ): CommentViewModelItem {
    val override = overrides[item.id]
    val withOverride = if (override != null) {
      item.copy(liked = override.liked, likeCount = override.count)
    } else {
      item
    }
    if (withOverride.replies.isEmpty()) return withOverride
    return withOverride.copy(replies = withOverride.replies.map { applyLikeOverride(it, overrides) })
  }

  fun applyReactionOverride(
    item: CommentViewModelItem,
    overrides: Map<Long, ReactionOverride>,
  ): CommentViewModelItem {
    val override = overrides[item.id]
    val withOverride = if (override != null) {
      val newChips = CommentsMerger.reactionChips(override.reactionsCount)
      item.copy(
        viewerReactions = override.viewerReactions,
        reactionChips = newChips,
        chipOrder = CommentsMerger.chipOrder(item.likeCount, newChips),
      )
    } else {
      item
    }
    if (withOverride.replies.isEmpty()) return withOverride
    return withOverride.copy(replies = withOverride.replies.map { applyReactionOverride(it, overrides) })
  }

  /**
   * Stable reaction-chip order per item: chips from the previously recorded order keep their
   * relative slots, and chips that are newly present are appended at the tail rather than
   * re-sorting the row. The resulting order is recorded back into [chipOrder].
   */
  fun applyChipOrder(
    item: CommentViewModelItem,
    chipOrder: MutableMap<Long, List<String>>,
  ): CommentViewModelItem {
    val currentOrder = item.chipOrder
    val previous = chipOrder[item.id]
    val nextOrder =
      if (previous != null) {
        // Example: previous [a, b, c], current [c, d, a] gives kept [a, c], fresh [d], next [a, c,
        // d].
        val kept = previous.filter { it in currentOrder }
        val fresh = currentOrder.filter { it !in kept }
        kept + fresh
      } else {
        currentOrder
      }
    // This writes to the caller's map on every mapping pass, for replies as well, and also when no
    // order was recorded before.
    chipOrder[item.id] = nextOrder
    // Copies only when the order changed, otherwise returns the same instance.
    val withOrder = if (nextOrder != item.chipOrder) item.copy(chipOrder = nextOrder) else item
    if (withOrder.replies.isEmpty()) return withOrder
    return withOrder.copy(replies = withOrder.replies.map { applyChipOrder(it, chipOrder) })
  }

  fun applyReplyCount(
    item: CommentViewModelItem,
    overrides: Map<Long, ReplyCountOverride>,
  ): CommentViewModelItem {
    // Unlike the other overrides, this one does not recurse into replies. A missing override
    // leaves the row unchanged.
    val override = overrides[item.id] ?: return item
    // Only applies while the row's count still equals the override's baseline.
    if (item.replyCount != override.baseline) return item
    return item.copy(replyCount = override.optimistic)
  }

  fun applyBlocked(
    item: CommentViewModelItem,
    blocked: Set<String>,
  ): CommentViewModelItem {
    val customerId = item.comment.customer.id
    // A null customer id is never blocked. The set decides the flag both ways, so a row flagged as
    // blocked but absent from the set is unblocked.
    val shouldBeBlocked = customerId != null && customerId in blocked
    val withBlocked = if (shouldBeBlocked != item.isBlocked) item.copy(isBlocked = shouldBeBlocked) else item
    if (withBlocked.replies.isEmpty()) return withBlocked
    return withBlocked.copy(replies = withBlocked.replies.map { applyBlocked(it, blocked) })
  }
}
