/*
 * Binds a picture to the selection callback and forwards that picture when invoked.
 */
package tv.vhx.profile.compose

import tv.vhx.api.models.profile.ProfilePicture

internal class PictureSectionRowTileClick(
    private val onPictureSelect: (ProfilePicture) -> Unit,
    private val picture: ProfilePicture
) : Function0<Unit> {
    override fun invoke() {
        onPictureSelect.invoke(picture)
    }
}
