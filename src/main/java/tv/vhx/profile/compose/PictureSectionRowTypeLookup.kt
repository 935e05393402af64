/*
 * Maps a lazy-list index to the content type the function returns for that picture.
 */
package tv.vhx.profile.compose

import tv.vhx.api.models.profile.ProfilePicture

class PictureSectionRowTypeLookup(
    private val contentType: (item: ProfilePicture) -> Any?,
    private val items: List<ProfilePicture>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
