/*
 * Draws a horizontal row of text tabs inside a rounded surface, with a rounded indicator box that
 * animates behind the selected tab. RoundedCornersTabRow first subcomposes and measures the tab
 * content. It records each tab's left edge and width as a TabPosition and sizes the row to the
 * summed widths and the tallest height. In the placement block it subcomposes the indicator from
 * the selected tab's position, places it first, then places the tabs side by side.
 * tabIndicatorOffset animates the indicator's offset and width toward the newly selected tab.
 */
package tv.vhx.lists

import androidx.annotation.VisibleForTesting
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.platform.debugInspectorInfo
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.fastForEach
import androidx.compose.ui.util.fastForEachIndexed
import androidx.compose.ui.util.fastMap
import androidx.compose.ui.util.fastMaxBy
import androidx.compose.ui.util.fastSumBy
import tv.vhx.ui.AppTheme

/**
 * One tab label with a fixed 38dp height and its text centred vertically; the brush is chosen from
 * the two supplied brushes by `selected`.
 */
@Composable
fun RoundedCornersTabRowScope.TabItem(
    text: String,
    selected: Boolean,
    selectedTextBrush: Brush,
    unselectedTextBrush: Brush,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on `selected`, so a fresh interaction source is created each time this tab's selection
    // state flips.
    val interactionSource: MutableInteractionSource = remember(selected) { MutableInteractionSource() }
    Text(
        text = text,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        style = TextStyle(
            brush = if (selected)
                selectedTextBrush // Tab is selected with indicator box
            else
                unselectedTextBrush // Tab is not selected
        ),
        modifier = modifier
            .height(38.dp)
            .wrapContentHeight(align = Alignment.CenterVertically)
            .padding(vertical = 8.dp, horizontal = 24.dp)
            .clickable(
                interactionSource = interactionSource,
                indication = null, // disables the default blue circle effect
                onClick = { onClick() }
            )
    )
}

/**
 * A rounded corners tab row.
 *
 * @param tabs Tab titles.
 * @param selectedTabIndex the index of the currently selected tab
 * @param onTabSelected will be called when the user click one of the tabs
 * @param colors [RoundedCornersTabRowColors] that will be used to resolve the colors used for this tab
 *   row and its indicator. See [RoundedCornersTabRowDefaults.colors]
 * @param tabContent the content of this tab row, which is meant to be a list of tab items.
 *   See [RoundedCornersTabRowScope.TabItem]
 */
@Composable
fun RoundedCornersTabRow(
    tabs: List<String>,
    selectedTabIndex: Int,
    onTabSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    colors: RoundedCornersTabRowColors = RoundedCornersTabRowDefaults.colors(),
    border: BorderStroke? = null,
    shape: Shape = RoundedCornerShape(8.dp),
    tabContent: @Composable RoundedCornersTabRowScope.() -> Unit =
        {
            // Create a Text for each tab item
            tabs.fastForEachIndexed { index, tab ->
                // Provides the parameters and values required
                TabItem(
                    text = tab,
                    selected = selectedTabIndex == index,
                    selectedTextBrush = SolidColor(colors.selectedTabTextColor),
                    unselectedTextBrush = SolidColor(colors.unselectedTabTextColor),
                    onClick = { onTabSelected(index) }
                )
            }
        },
) {
    // The outer container always uses 12dp corners; the `shape` parameter only shapes the
    // indicator boxes below.
    Surface(
        modifier = modifier
            .selectableGroup(),
        shape = RoundedCornerShape(12.dp),
        color = colors.tabRowBackgroundColor,
        border = border
    ) {
        // A SubcomposeLayout is needed because the indicator's position depends on tab widths,
        // which are only known after the tabs are measured.
        SubcomposeLayout(
            // Create padding for the indicator
            modifier = Modifier
                .padding(4.dp)
                .wrapContentWidth()
        ) { constraints ->
            // Subcompose and measure the tab content
            val tabMeasurables = subcompose(TabSlots.Tabs) {
                // An anonymous scope object supplies the receiver, so the tab content can call
                // TabItem.
                with(object : RoundedCornersTabRowScope {}) { tabContent() }
            }
            // Each tab gets the row's full incoming constraints; widths are not divided between
            // tabs, so the row grows with its labels.
            val tabPlaceables = tabMeasurables.fastMap { it.measure(constraints) }

            // Calculate the tab positions
            val tabPositions = ArrayList<TabPosition>(tabPlaceables.size)
            // Running x position in pixels, converted to Dp for each TabPosition.
            var left = 0
            tabPlaceables.fastForEach { tabPlaceable ->
                tabPositions.add(TabPosition(left = left.toDp(), width = tabPlaceable.width.toDp()))
                // For tab widths 80 and 120 px, the positions become (left 0, width 80) and (left
                // 80, width 120).
                left += tabPlaceable.width
            }

            // Continuing the example, the row is 200 px wide, which is exactly the end of the last
            // tab.
            val layoutWidth: Int = tabPlaceables.fastSumBy { it.width }
            // With no tabs, fastMaxBy yields null and the height falls back to 0.
            val layoutHeight: Int = tabPlaceables.fastMaxBy { it.height }?.height ?: 0

            // Construct the indicator with the right position
            layout(layoutWidth, layoutHeight) {
                // Subcomposed inside the placement block so it reads the final tabPositions.
                // selectedTabIndex must be a valid index into the measured tabs, or the lookup
                // throws. The first Surface paints the fill, and the second, transparent one draws
                // a 1dp border over the same area.
                val indicatorMeasurable = subcompose(TabSlots.Indicator) {
                    // Draw color surface
                    Surface(
                        modifier = Modifier
                            .tabIndicatorOffset(tabPositions[selectedTabIndex])
                            .padding(horizontal = 4.dp),
                        color = colors.tabRowIndicatorColor,
                        content = {},
                        shape = shape
                    )
                    // Draw indicator
                    Surface(
                        modifier = Modifier
                            .tabIndicatorOffset(tabPositions[selectedTabIndex])
                            .padding(horizontal = 4.dp),
                        shape = shape,
                        color = Color.Transparent,
                        border = BorderStroke(width = 1.dp, color = colors.selectedTabBorderColor),
                        content = {}
                    )
                }

                // The indicator is placed before the tabs, so it is drawn beneath the labels.
                indicatorMeasurable.fastForEach {
                    // The indicator is measured at the full row size; tabIndicatorOffset then
                    // narrows and shifts its visible box to the selected tab.
                    val indicatorPlaceable = it.measure(Constraints.fixed(layoutWidth, layoutHeight))
                    indicatorPlaceable.placeRelative(0,0)
                }

                // Each tab's x is the sum of the widths before it, matching the `left` values
                // stored earlier; in the example, the second tab lands at 80 px.
                tabPlaceables.fastForEachIndexed { index, tabPlaceable ->
                    val tabWidths = tabPlaceables.take(index)
                    val width = tabWidths.fastSumBy { it.width }
                    tabPlaceable.placeRelative(width, 0)
                }
            }
        }
    }
}

/**
 * Turns a full-width box into one that sits at the tab's left edge and has the tab's width,
 * animating both when the tab position changes.
 */
@VisibleForTesting
internal fun Modifier.tabIndicatorOffset(
    currentTabPosition: TabPosition,
): Modifier = composed(
    inspectorInfo = debugInspectorInfo {
        // Sets the name and value that inspection tools show for this modifier.
        name = "tabIndicatorOffset"
        value = currentTabPosition
    },
) {
    // Width and offset share one spec, so both move together over 250 ms.
    val animationSpec = tween<Dp>(durationMillis = 250, easing = FastOutSlowInEasing)
    // Delegated animated state, so each new target width restarts the animation from the current
    // value.
    val indicatorWidth by animateDpAsState(currentTabPosition.width, animationSpec)
    val indicatorOffset by animateDpAsState(currentTabPosition.left, animationSpec)

    // fillMaxWidth takes the row width, and wrapContentSize(BottomStart) anchors the content at
    // the start edge; the pixel offset and the animated width then position it over the tab.
    fillMaxWidth()
        .wrapContentSize(Alignment.BottomStart)
        .offset { IntOffset(indicatorOffset.roundToPx(), 0) }
        .width(indicatorWidth)
}

/**
 * A design-time preview at 280dp width showing the first of two tabs selected.
 */
@Preview(widthDp = 280)
@Composable
fun RoundedCornersTabRowPreview() {
    AppTheme {
        Column(
            modifier = Modifier.wrapContentSize().background(AppTheme.DarkBackground)
        ) {
            // A trailing content lambda replaces the default tab content, so the `tabs` list here
            // is not used to build the labels.
            RoundedCornersTabRow(
                modifier = Modifier.wrapContentWidth(),
                tabs = listOf("One", "Two"),
                selectedTabIndex = 0,
                onTabSelected = {}) {
                // The selection shown here comes from the explicit `selected` flags, not from
                // selectedTabIndex.
                TabItem("One", selected = true, selectedTextBrush = SolidColor(AppTheme.Green), unselectedTextBrush = SolidColor(AppTheme.White), onClick = {})
                TabItem("Two", selected = false, selectedTextBrush = SolidColor(AppTheme.Green), unselectedTextBrush = SolidColor(AppTheme.White), onClick = {})
            }
        }
    }
}
