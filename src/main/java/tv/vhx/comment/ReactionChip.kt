/*
 * An immutable pairing of a reaction type with its count, equal by both fields.
 */
package tv.vhx.comment

import tv.vhx.api.models.video.comment.ReactionType

data class ReactionChip(val type: ReactionType, val count: Int)
