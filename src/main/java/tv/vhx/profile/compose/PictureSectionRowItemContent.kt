/*
 * Draws one tile of a lazy picture row from its index, reading the picture from the captured list
 * and flagging it selected when its id matches.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.vhx.api.models.profile.ProfilePicture

class PictureSectionRowItemContent(
    private val items: List<ProfilePicture>,
    private val selectedPictureId: Int?,
    private val onPictureSelect: (ProfilePicture) -> Unit
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be valid for items, or get throws.
        val picture = items.get(index)
        PictureTile(
            picture,
            picture.id == selectedPictureId,
            remember(onPictureSelect, picture) {
                // The click object is rebuilt only when the callback or picture changes.
                PictureSectionRowTileClick(onPictureSelect, picture)
            }
        )
    }
}
