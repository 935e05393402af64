/*
 * Renders a TV profile picture picker from a view-model state: a bold title, and below it a
 * centered spinner, a centered failure message, or a vertically scrolling list of sections, each a
 * label over a horizontal row of image tiles. The screen keeps no selection of its own. The caller
 * passes selectedPictureId in and receives the chosen ProfilePicture through onPictureSelect, so
 * the highlight moves only after the caller updates that id. Each tile tracks its own focus
 * through an interaction source and reports a press of the center or Enter key when the key is
 * released. Sizes, corner radius and placeholder colour come from TvProfileDefaults.PicturePicker
 * through the file-level values.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.MaterialTheme
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.profile.ProfilePicturePickerViewModel
import tv.vhx.tv.home.explore.TvPreview

/**
 * TvPictureFocusedSize also sets the fixed outer slot of every tile (see TvPictureTile), so
 * changing it changes both the enlarged tile size and the spacing of each row.
 */
private val TvPictureSize = TvProfileDefaults.PicturePicker.pictureSize
private val TvPictureFocusedSize = TvProfileDefaults.PicturePicker.pictureFocusedSize
private val TvPictureCornerRadius = TvProfileDefaults.PicturePicker.pictureCornerRadius
/**
 * Used both while an image loads and when it fails to load, so a broken image URL looks the same
 * as one still loading.
 */
private val TvPicturePlaceholder = TvProfileDefaults.PicturePicker.placeholderColor

/**
 * Android TV picture picker.
 *
 * Sections are [PictureSection]s sorted so that Classics come before Branded. Each section
 * renders as a label followed by a horizontal row of picture tiles; [LazyColumn] stacks the
 * sections so the list scrolls vertically. Selection is shown as a white border around the
 * tile (see [TvPictureTile]).
 */
@Composable
fun TvProfilePicturePickerScreen(
        state: ProfilePicturePickerViewModel.State,
        selectedPictureId: Int?,
        onPictureSelect: (ProfilePicture) -> Unit,
        modifier: Modifier = Modifier,
) {
        // Padding is applied only at start and top, so content runs to the right and bottom edges.
        // The title sits outside the state switch and shows in every state.
        Column(
                modifier = modifier.fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(start = 58.dp, top = 50.dp),
        ) {
                Text(
                        text = stringResource(R.string.profiles_select_icon_text),
                        color = Color.White,
                        fontSize = 25.sp,
                        fontWeight = FontWeight.Bold,
                )
                // Only the area under the title depends on state. The Loading and Error boxes fill
                // the remaining space, so the spinner or the message is centered below the title.
                when (state) {
                        is ProfilePicturePickerViewModel.State.Loading -> {
                                Box(
                                        Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                ) { CircularProgressIndicator(color = Color.White) }
                        }
                        is ProfilePicturePickerViewModel.State.Success -> {
                                // Top padding separates the first section label from the screen
                                // title, and bottom padding leaves space after the last row when
                                // the list is scrolled to its end.
                                LazyColumn(
                                        contentPadding = PaddingValues(top = 30.dp, bottom = 20.dp),
                                        verticalArrangement = Arrangement.spacedBy(20.dp),
                                ) {
                                        // Ascending by flag so the Classic section (false) precedes the
                                        // Branded section (true).
                                        val sections = state.sections.sortedBy { it.isBranded }
                                        // Each section's isBranded flag is its item key, so the
                                        // list expects at most one section per flag value. The key
                                        // also lets Compose match each row to its section when the
                                        // order or the contents change.
                                        sections.forEach { section ->
                                                item(key = section.isBranded) {
                                                        // The same selectedPictureId goes to every row and
                                                        // each tile compares against it, so an id that
                                                        // appears in both sections highlights a tile in
                                                        // each.
                                                        TvPictureSectionRow(
                                                                section = section,
                                                                selectedPictureId = selectedPictureId,
                                                                onPictureSelect = onPictureSelect,
                                                        )
                                                }
                                        }
                                }
                        }
                        is ProfilePicturePickerViewModel.State.Error -> {
                                Box(
                                        Modifier.fillMaxSize(),
                                        contentAlignment = Alignment.Center
                                ) {
                                        Text(
                                                text = stringResource(
                                                        R.string.general_content_failed_to_load_message_tv_error
                                                ),
                                                color = Color.White,
                                        )
                                }
                        }
                }
        }
}

/** One section block (label + horizontal tile row), keyed by [PictureSection.isBranded]. */
@Composable
private fun TvPictureSectionRow(
        section: ProfilePicturePickerViewModel.PictureSection,
        selectedPictureId: Int?,
        onPictureSelect: (ProfilePicture) -> Unit,
) {
        // The 20.dp gap between label and row matches the gap between sections in the outer list,
        // so the vertical rhythm is even.
        Column(verticalArrangement = Arrangement.spacedBy(20.dp)) {
                Text(
                        text = if (section.isBranded) {
                                // The colon is appended in code, not stored in the string
                                // resource. Branded sections use the short app name, and every
                                // other section uses the classics title.
                                stringResource(R.string.appNameShort) + ":"
                        } else {
                                stringResource(R.string.profile_pictures_classics_title) + ":"
                        },
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Bold,
                )
                LazyRow(
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                ) {
                        // Tiles are keyed by picture id, so ids must be unique within a section. A
                        // null selectedPictureId matches no id, so no tile is shown as selected.
                        items(items = section.pictures, key = { it.id }) { picture ->
                                val isSelected = selectedPictureId == picture.id
                                TvPictureTile(
                                        picture = picture,
                                        isSelected = isSelected,
                                        onSelect = { onPictureSelect(picture) },
                                )
                        }
                }
        }
}

/**
 * Layout-box: reserves the focused size so the inner tile, sized [TvPictureSize] or
 * [TvPictureFocusedSize], stays centered within it. Focused or selected tiles are enlarged and
 * get a white border.
 */
@Composable
private fun TvPictureTile(picture: ProfilePicture, isSelected: Boolean, onSelect: () -> Unit) {
        // The remembered source survives recomposition. focusable writes focus interactions into
        // it, and collectIsFocusedAsState turns them into state that recomposes this tile whenever
        // focus enters or leaves it.
        val interactionSource = remember { MutableInteractionSource() }
        val isFocused by interactionSource.collectIsFocusedAsState()
        val shape = RoundedCornerShape(TvPictureCornerRadius)
        // Focus and selection share one enlarged, bordered look. While focus sits on another tile,
        // two tiles in the screen appear highlighted.
        val tileSize = if (isFocused || isSelected) TvPictureFocusedSize else TvPictureSize
        val borderSize = 3.dp

        // The outer box always takes the focused size and centers the inner tile. When a tile
        // grows on focus, its neighbours in the LazyRow do not shift.
        Box(
                modifier = Modifier.size(TvPictureFocusedSize),
                contentAlignment = Alignment.Center
        ) {
                // Modifier order matters here. size sets the tile bounds, clip rounds the image,
                // border draws the same shape inside those bounds, and focusable comes before
                // onKeyEvent so key events reach this node while it holds focus.
                Box(
                        modifier =
                                Modifier.size(tileSize)
                                        .clip(shape)
                                        .then(
                                                if (isFocused || isSelected)
                                                        Modifier.border(
                                                                borderSize,
                                                                Color.White,
                                                                shape
                                                        )
                                                else Modifier
                                        )
                                        .focusable(interactionSource = interactionSource)
                                        .onKeyEvent {
                                                // For the center and Enter keys, both the down and
                                                // the up event are consumed by returning true, so
                                                // the press does not reach parent handlers. Any
                                                // other key returns false, which leaves the D-pad
                                                // arrows free to move focus between tiles.
                                                if (it.key == Key.DirectionCenter ||
                                                                it.key == Key.Enter
                                                ) {
                                                        // Selection fires only on release. A held key
                                                        // therefore selects once, when it is let go, rather
                                                        // than on every repeated down event.
                                                        if (it.type == KeyEventType.KeyUp) onSelect()
                                                        true
                                                } else false
                                        },
                        contentAlignment = Alignment.TopStart
                ) {
                        // The image fills the tile and is cropped to it, so pictures of any aspect
                        // ratio fill the rounded square. With no content description, the tile
                        // carries no spoken label.
                        AsyncImage(
                                model = picture.imageUrl,
                                contentDescription = null,
                                modifier = Modifier.fillMaxSize(),
                                placeholder = ColorPainter(TvPicturePlaceholder),
                                error = ColorPainter(TvPicturePlaceholder),
                                contentScale = ContentScale.Crop
                        )
                }
        }
}

/**
 * Preview with both sections, ten pictures each, given in Classic-then-Branded order. Id 1 is
 * selected, so the first Classic tile shows the enlarged, bordered look.
 */
@TvPreview
@Composable
private fun TvProfilePicturePickerScreenPreview() {
        val classics = (1..10).map { ProfilePicture(it, "mock://avatar$it", it.toFloat()) }
        val branded = (11..20).map { ProfilePicture(it, "mock://avatar$it", it.toFloat()) }
        // The preview's background modifier is applied before the screen adds its theme
        // background, which then draws over it within the same bounds.
        TvProfilePicturePickerScreen(
                state = ProfilePicturePickerViewModel.State.Success(
                        listOf(
                                ProfilePicturePickerViewModel.PictureSection(
                                        isBranded = false,
                                        pictures = classics
                                ),
                                ProfilePicturePickerViewModel.PictureSection(
                                        isBranded = true,
                                        pictures = branded
                                ),
                        )
                ),
                selectedPictureId = 1,
                onPictureSelect = {},
                modifier = Modifier.background(androidx.compose.ui.graphics.Color(0xFF141414)),
        )
}
