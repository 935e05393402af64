/*
 * Holds an optimistic and a baseline reply count as one immutable, value-compared pair.
 */
package tv.vhx.comment

data class ReplyCountOverride(
    val optimistic: Int,
    val baseline: Int,
)
