package tv.vhx.util

/** What a deep link into an item's page carries. */
object DeepLinkHelper {
    data class DeepLinkParameters(val itemId: Long, val seasonId: Long? = null)
}
