/*
 * Emits a section's picture tiles into a flow row and marks the tile whose id equals the selected
 * id. Each tile gets a click handler bound to its own picture, so the callback receives the
 * clicked picture.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.profile.ProfilePicturePickerViewModel

/** Lays out one tile per picture of the section inside the flow row. */
@Composable
@Suppress("FunctionName")
internal fun FlowRowScope.GridPictureSectionTileContent(
    section: ProfilePicturePickerViewModel.PictureSection,
    selectedPictureId: Int?,
    onPictureSelect: (ProfilePicture) -> Unit,
    tileSize: Dp,
) {
    // An empty section emits no tiles.
    for (picture in section.pictures) {
        // The handler is remembered under onPictureSelect and picture, so recomposition reuses the
        // same lambda until either one changes.
        PictureTile(
            picture,
            picture.id == selectedPictureId,
            remember(onPictureSelect, picture) { { onPictureSelect.invoke(picture) } },
            tileSize
        )
    }
}
