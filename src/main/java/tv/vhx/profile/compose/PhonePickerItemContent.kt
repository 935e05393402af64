/*
 * Shows a picture section as a lazy-list item for the phone picker by passing the selected
 * picture's id, or null, to PictureSectionRow.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.profile.ProfilePicturePickerViewModel

@Composable
@Suppress("FunctionName")
internal fun LazyItemScope.PhonePickerItemContent(
    section: ProfilePicturePickerViewModel.PictureSection,
    selectedPicture: ProfilePicture?,
    onPictureSelect: (ProfilePicture) -> Unit,
) {
    PictureSectionRow(section, selectedPicture?.id, onPictureSelect)
}
