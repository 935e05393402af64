/*
 * Maps a lazy-list index to the key computed for the picture at that index.
 */
package tv.vhx.profile.compose

import tv.vhx.api.models.profile.ProfilePicture

class PictureSectionRowKeyLookup(
    private val key: (item: ProfilePicture) -> Any,
    private val items: List<ProfilePicture>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
