/*
 * Holds the shared types for the rounded-corners tab row: its set of colors with defaults, a tab's
 * position, and the names of its two slots.
 */
package tv.vhx.lists

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Dp
import tv.vhx.R

/** The receiver of a [RoundedCornersTabRow]'s tab content. */
interface RoundedCornersTabRowScope

/**
 * Marked immutable so Compose can skip recomposing when an equal color set is passed.
 */
@Immutable
data class RoundedCornersTabRowColors(
    val tabRowBackgroundColor: Color,
    val tabRowIndicatorColor: Color,
    val selectedTabBorderColor: Color,
    val selectedTabTextColor: Color,
    val unselectedTabTextColor: Color
)

/**
 * Background and indicator come from the lists color resources and the selected border from the
 * brand accent. Text is white, at 60% opacity when unselected.
 */
object RoundedCornersTabRowDefaults {
    @Composable
    fun colors(
        tabRowBackgroundColor: Color = colorResource(R.color.lists_tab_row_background),
        tabRowIndicatorColor: Color = colorResource(R.color.lists_tab_row_indicator),
        selectedTabBorderColor: Color = colorResource(R.color.branded_accent_color),
        selectedTabTextColor: Color = Color.White,
        unselectedTabTextColor: Color = Color.White.copy(alpha = 0.6f)
    ) = RoundedCornersTabRowColors(tabRowBackgroundColor, tabRowIndicatorColor, selectedTabBorderColor, selectedTabTextColor, unselectedTabTextColor)
}

/** Where a tab lies in its row. */
@Immutable
data class TabPosition(val left: Dp, val width: Dp)

internal enum class TabSlots { Tabs, Indicator }
