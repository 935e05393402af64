/*
 * Renders the screen for choosing a profile picture from the picker view model's state. Wide
 * devices get a centred overlay card and phones get a full-screen column. Both layouts show a
 * header, then a spinner, an error message or one block per picture section, depending on whether
 * the state is Loading, Success or Error. Tablets lay each section out as a wrapping grid whose
 * tile size comes from the available width, while phones use one horizontally scrolling row per
 * section. Each tile compares its picture id with the current picture's id to mark the selection
 * and reports taps through onPictureSelect, holding no state of its own.
 */
package tv.vhx.profile.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import tv.vhx.R
import tv.vhx.api.models.profile.ProfilePicture
import tv.vhx.profile.ProfilePicturePickerViewModel

/**
 * Gap between grid tiles in both directions, and also the gap counted when working out how many
 * columns fit.
 */
private val PickerSpacing = 24.dp
/**
 * Minimum target width of a grid tile, used only to count columns; the drawn tile width is
 * recomputed from the real width.
 */
private val PickerTileWidth = 112.dp
/**
 * Default square size of a tile, used by the phone rows, which pass no size of their own.
 */
private val PickerTileRowSize = 120.dp
private val PickerTileCornerRadius = 16.dp

// region Entry point

@Composable
fun ProfilePicturePickerScreen(
    state: ProfilePicturePickerViewModel.State,
    picture: ProfilePicture?,
    onBack: () -> Unit,
    onPictureSelect: (ProfilePicture) -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // smallestScreenWidthDp does not change with rotation, so a device keeps the same layout in
    // portrait and landscape.
    if (configuration.smallestScreenWidthDp >= 600) {
        // The tablet close button is wired to the same onBack callback the phone's back button
        // uses.
        TabletPicturePickerOverlay(state, picture, onBack, onPictureSelect, modifier)
    } else {
        PhonePicturePickerScreen(state, picture, onBack, onPictureSelect, modifier)
    }
}

// endregion

// region Tablet

@Composable
private fun TabletPicturePickerOverlay(
    state: ProfilePicturePickerViewModel.State,
    picture: ProfilePicture?,
    onClose: () -> Unit,
    onPictureSelect: (ProfilePicture) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = profileColors()
    // The scrim fills the whole screen behind the card and centres it.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(colors.scrimOverlay),
        contentAlignment = Alignment.Center,
    ) {
        // The card is capped at 840dp wide and fixed at 620dp tall, so the section list must
        // scroll within it. At the cap, its inner padding leaves 792dp for content.
        Column(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 840.dp)
                .fillMaxWidth()
                .height(620.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surface)
                .padding(24.dp),
        ) {
            // Top bar
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = stringResource(R.string.profile_choose_icon_title_text),
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    fontSize = 32.sp,
                )
                // Aligned to the end of the same Box as the title, so it overlaps the title's row
                // rather than pushing it.
                IconButton(
                    onClick = onClose,
                    modifier = Modifier.align(Alignment.CenterEnd),
                ) {
                    Icon(
                        imageVector = ImageVector.vectorResource(R.drawable.ic_close),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            // Loading and Error fill only the height left under the top bar, so the spinner and
            // message are centred in the card body.
            when (state) {
                is ProfilePicturePickerViewModel.State.Loading -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = MaterialTheme.colorScheme.onSurface)
                    }
                }

                is ProfilePicturePickerViewModel.State.Success -> {
                    // weight(1f) gives the list the card height left after the top bar, which lets
                    // it scroll instead of overflowing the fixed 620dp.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(32.dp),
                        contentPadding = PaddingValues(top = 24.dp),
                    ) {
                        // Compose requires distinct item keys, so keying by isBranded allows at
                        // most one branded and one non-branded section.
                        state.sections.forEach { section ->
                            item(key = section.isBranded) {
                                // A null picture gives a null id, so no tile is marked as
                                // selected.
                                GridPictureSection(section, picture?.id, onPictureSelect)
                            }
                        }
                    }
                }

                is ProfilePicturePickerViewModel.State.Error -> {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            text = stringResource(R.string.general_content_failed_to_load_message_tv_error),
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
    }
}

// endregion

// region Phone

@Composable
private fun PhonePicturePickerScreen(
    state: ProfilePicturePickerViewModel.State,
    picture: ProfilePicture?,
    onBack: () -> Unit,
    onPictureSelect: (ProfilePicture) -> Unit,
    modifier: Modifier = Modifier,
) {
    // statusBarsPadding keeps the header below the system status bar while the background still
    // fills behind it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // Header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Aligned to the start inside a centred Box, so the title stays centred on the screen
            // rather than after the button.
            PickerPillButton(
                text = stringResource(R.string.general_back_button),
                onClick = onBack,
                modifier = Modifier.align(Alignment.CenterStart),
            )

            Text(
                text = stringResource(R.string.profile_choose_icon_title_text),
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                fontSize = 20.sp,
            )
        }

        when (state) {
            is ProfilePicturePickerViewModel.State.Loading -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = MaterialTheme.colorScheme.onSurface)
                }
            }

            is ProfilePicturePickerViewModel.State.Success -> {
                LazyColumn(
                    contentPadding = PaddingValues(horizontal = 20.dp, vertical = 20.dp),
                    verticalArrangement = Arrangement.spacedBy(32.dp),
                ) {
                    // Keyed by isBranded as on tablets, so the list can hold at most one section
                    // of each kind.
                    state.sections.forEach { section ->
                        item(key = section.isBranded) {
                            PictureSectionRow(section, picture?.id, onPictureSelect)
                        }
                    }
                }
            }

            is ProfilePicturePickerViewModel.State.Error -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text(
                        text = stringResource(R.string.general_content_failed_to_load_message_tv_error),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }
        }
    }
}

// endregion

// region Shared

@Composable
internal fun GridPictureSection(
    section: ProfilePicturePickerViewModel.PictureSection,
    selectedPictureId: Int?,
    onPictureSelect: (ProfilePicture) -> Unit,
) {
    // The section heading shows the app's short name for the branded section and the classics
    // title otherwise.
    val title = if (section.isBranded) stringResource(R.string.appNameShort) else stringResource(R.string.profile_pictures_classics_title)
    Column(
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A colon is appended to the resolved title text.
        Text(
            text = "$title:",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
        )
        BoxWithConstraints {
            // maxWidth is the width this section is given by its parent, which is the card's
            // content width on tablets.
            val total = maxWidth
            // As many tiles per row as fit, then stretch them to fill the width
            val columns = ((total + PickerSpacing) / (PickerTileWidth + PickerSpacing)).toInt().coerceAtLeast(1)
            // Spreads the leftover width across the columns, in whole pixels, so each row fills the
            // width to within a pixel per tile. For 400px and 3 columns of 24px gaps:
            // (400 - 2 * 24) / 3 = 117px per tile. With one column the tile takes the full width,
            // which can be smaller than 112dp.
            val tileWidth = with(LocalDensity.current) {
                ((constraints.maxWidth - PickerSpacing.roundToPx() * (columns - 1)) / columns).toDp()
            }

            // Rows wrap because `columns` tiles plus their gaps fill the width. At the 792dp card
            // width, (792 + 24) / (112 + 24) gives 6 columns, and (792 - 5 * 24) / 6 gives 112dp
            // tiles.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(PickerSpacing),
                verticalArrangement = Arrangement.spacedBy(PickerSpacing),
            ) {
                // Each tile is a square of tileWidth, so columns times tiles plus the gaps fit in
                // the row width and FlowRow wraps after exactly `columns` tiles.
                section.pictures.forEach { item ->
                    PictureTile(
                        picture = item,
                        selected = item.id == selectedPictureId,
                        onClick = { onPictureSelect(item) },
                        tileSize = tileWidth,
                    )
                }
            }
        }
    }
}

@Composable
internal fun PictureSectionRow(
    section: ProfilePicturePickerViewModel.PictureSection,
    selectedPictureId: Int?,
    onPictureSelect: (ProfilePicture) -> Unit,
) {
    // Same heading logic as the grid section, so both layouts label sections identically.
    val title = if (section.isBranded) stringResource(R.string.appNameShort) else stringResource(R.string.profile_pictures_classics_title)
    Column(
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "$title:",
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize = 20.sp,
        )
        // Tiles keep their fixed 120dp size and the row scrolls sideways, so no width calculation
        // is needed here.
        LazyRow(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Keying by picture id requires ids to be unique within a section.
            items(section.pictures, key = { it.id }) { item ->
                PictureTile(
                    picture = item,
                    selected = item.id == selectedPictureId,
                    onClick = { onPictureSelect(item) },
                )
            }
        }
    }
}

/**
 * Draws one square, rounded picture tile. The grid passes a computed size and the phone row uses
 * the 120dp default.
 */
@Composable
internal fun PictureTile(
    picture: ProfilePicture,
    selected: Boolean,
    onClick: () -> Unit,
    tileSize: Dp = PickerTileRowSize,
) {
    val shape = RoundedCornerShape(PickerTileCornerRadius)
    val selectDesc = stringResource(R.string.profiles_select_icon_text)
    // Clipping comes before the border and selectable, so the outline and the press ripple both
    // follow the rounded corners.
    Box(
        modifier = Modifier
            .size(tileSize)
            .clip(shape)
            .then(
                if (selected) {
                    // The border modifier paints after the Box's content, so the 3dp outline shows
                    // over the image edge.
                    Modifier.border(3.dp, MaterialTheme.colorScheme.onSurface, shape)
                } else {
                    // An empty Modifier leaves the chain unchanged for unselected tiles.
                    Modifier
                },
            )
            .selectable(
                selected = selected,
                onClick = onClick,
            )
            .semantics {
                // Every tile gets the same description. Its selected state comes from the
                // selectable modifier, not from this text.
                contentDescription = selectDesc
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // Crop scales the image to cover the square and trims the overflow. Its own description is
        // null because the tile's semantics already describe it.
        AsyncImage(
            model = picture.imageUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
    }
}

/**
 * Text button with a rounded translucent background, used for the phone header's back action.
 */
@Composable
private fun PickerPillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = profileColors()
    // Padding comes after clickable, so the padded area is part of the touch target. Clipping
    // first keeps the background and ripple inside the 8dp corners.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(8.dp))
            .background(colors.buttonOverlay)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
    }
}

// endregion
