/*
 * Bundles a liked flag with a count into one immutable, value-compared data object.
 */
package tv.vhx.comment

data class ViewerLikeState(
    val liked: Boolean,
    val count: Int,
)
