/*
 * Pairs the viewer's reaction types with reaction counts keyed by string, in one immutable value.
 */
package tv.vhx.comment

import tv.vhx.api.models.video.comment.ReactionType

data class ReactionOverride(
    val viewerReactions: Set<ReactionType>,
    val reactionsCount: Map<String, Int>,
)
