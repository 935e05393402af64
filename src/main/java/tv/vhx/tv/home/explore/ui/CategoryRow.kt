/*
 * Lays out one horizontal row of cards for the explore screen, with an optional title, placeholder
 * cards for missing items and, in non-featured rows, a View All tile after ten content items.
 * CategoryRow builds the row's CategoryRowScope around a remembered FocusRequester and hands it to
 * CategoryRowContent, which reads the card size, accent color, layout and featured flag from that
 * scope. Featured rows also get an auto-cycle state whose loop advances the row every
 * AUTOSCROLL_DELAY_MILLIS until it reports that scrolling should stop. Focus on each card is
 * reported to onItemFocused together with the scope and index, and clicks go to onItemClick by
 * index.
 */
package tv.vhx.tv.home.explore.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListPrefetchStrategy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import tv.vhx.extension.ifElse
import tv.vhx.tv.home.explore.TvPreview
import tv.vhx.tv.home.explore.data.CollectionInfo
import tv.vhx.ui.AppTheme
import tv.vhx.ui.compose.CardItemState
import tv.vhx.ui.compose.LayoutModifiers

/**
 * Nested prefetch count used only for non-featured rows whose layout reports a small card size.
 */
private const val SMALL_VISIBLE_ITEMS = 8

/**
 * Nested prefetch count for featured rows and for non-featured rows with larger cards.
 */
private const val DEFAULT_VISIBLE_ITEMS = 2

private const val FEATURED_VISIBLE_ITEMS = 2

/**
 * Maximum number of items to display in any category row.
 */
const val MAX_ITEMS_PER_ROW = 10

/**
 * Number of milliseconds to wait before auto-scrolling to the next item in a featured row.
 */
const val AUTOSCROLL_DELAY_MILLIS: Long = 8000

/**
 * Represents a row of items within the catalog.
 *
 * @param index The index of the row in the catalog.
 * @param category Describes the collection grouping for items in the row.
 * @param items The items to display in the row.
 * @param onItemClick Callback invoked when an item in the row is clicked or selected.
 * @param onItemFocused Callback invoked when an item in the row is focused.
 * @param onViewAllClick Callback invoked when the "View All" button is clicked for the row.
 */
@Composable
fun ExploreScope.CategoryRow(
    index: Int,
    category: CollectionInfo,
    items: List<CardItemState?>,
    onItemClick: (Int) -> Unit,
    onItemFocused: (CategoryRowScope, Int, CardItemState) -> Unit,
    onViewAllClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Wraps one catalog row: keeps a single FocusRequester across recompositions and forwards
    // focus changes on the whole row to the scope. Featured rows also get the featured_row test
    // tag.
    val collection = category.collection
    val autoCycle = category.autoCycle
    val row = remember { FocusRequester() }

    // Not remembered, so a new scope is built on every recomposition, but it always wraps the same
    // remembered row requester.
    val scope = CategoryRowScopeImpl(index, collection, row, autoCycle)

    CategoryRowContent(
        scope = scope,
        items = items,
        onItemClick = onItemClick,
        onItemFocused = onItemFocused,
        onViewAllClick = onViewAllClick,
        modifier = modifier
            .ifElse(category.collection.isFeatured, Modifier.testTag("featured_row"))
            .onFocusChanged(scope::onRowFocusChanged),
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun CategoryRowContent(
    scope: CategoryRowScope,
    items: List<CardItemState?>,
    onItemClick: (Int) -> Unit,
    onItemFocused: (CategoryRowScope, Int, CardItemState) -> Unit,
    onViewAllClick: () -> Unit,
    modifier: Modifier = Modifier,
    // Title for the row
    title: String = scope.category.title,
    // Number of items to display in the row
    maxItems: Int = if (scope.isFeatured) {
        // Featured rows show every item, so a featured row of 5 items yields 5 entries and no View
        // All tile.
        items.size
    } else {
        // With 15 items a non-featured row keeps 11 entries: indices 0 to 9 as content and index
        // 10 as the View All tile.
        MAX_ITEMS_PER_ROW + 1 // Plus one for the "View All" button
    },
    // Scroll state for the row
    state: LazyListState =
        rememberLazyListState(
            prefetchStrategy =
                remember {
                    // The remember has no keys, so the prefetch count is fixed from the featured
                    // flag and card size seen on first composition.
                    LazyListPrefetchStrategy(
                        nestedPrefetchItemCount =
                            if (scope.isFeatured || !scope.layoutModifiers.isSmallSize) {
                                DEFAULT_VISIBLE_ITEMS
                            } else {
                                SMALL_VISIBLE_ITEMS
                            },
                    )
                },
        ),
) {
    // When focus comes back into the column, it is restored to the LazyRow, which carries the same
    // scope.row requester.
    Column(modifier = modifier.focusRestorer(scope.row)) {
        val contentPadding = PaddingValues(start = 48.dp, top = 16.dp, end = 48.dp, bottom = 28.dp)

        // The title is skipped when the layout itself is marked featured.
        if (!scope.layoutModifiers.isFeatured) {
            val layoutDirection = LocalLayoutDirection.current
            // Uses the row's 48dp horizontal content padding so the title lines up with the first
            // card.
            CategoryRowTitle(
                title = title,
                modifier =
                    Modifier.padding(
                        start = contentPadding.calculateLeftPadding(layoutDirection),
                        end = contentPadding.calculateRightPadding(layoutDirection),
                    ),
            )
        }
        val size = scope.cardSize
        val itemModifier = Modifier.size(size)

        // Saved across recreation, so once the loop below turns auto-cycling off it stays off
        // instead of restarting from scope.autoCycle.
        var autoCycleEnabled by rememberSaveable { mutableStateOf(scope.autoCycle) }

        // One requester per item, rebuilt only when the item count changes; rowItems is never
        // longer than items, so requesters[index] stays in range.
        val requesters =
            remember(items.size) {
                List(items.size) { FocusRequester() }
            }

        val autoScrollModifier =
            if (scope.isFeatured) {
                val autoCycleState =
                    rememberAutoCycleState(
                        autoCycleEnabled,
                        state,
                        requesters,
                    )

                // Scrolls to the next item periodically until auto-scrolling stops, then disables it for good
                LaunchedEffect(autoCycleState) {
                    // Checks before each wait: if the state stops allowing auto-scrolling, the
                    // flag is cleared once and the loop ends. The effect restarts only if
                    // autoCycleState changes.
                    while (true) {
                        if (autoCycleState.shouldAutoScroll && isActive) {
                            delay(AUTOSCROLL_DELAY_MILLIS)
                            autoCycleState.scrollToNextItem()
                        } else {
                            autoCycleEnabled = false
                            break
                        }
                    }
                }

                // Focus and key events on the row reach the auto-cycle state, which decides
                // through shouldAutoScroll whether the loop may continue.
                Modifier
                    .onFocusChanged { autoCycleState.onRowFocusChanged(it) }
                    .onKeyEvent {
                        autoCycleState.onKeyEvent(it)
                    }
            } else {
                Modifier
            }
        // The row requester lets the column and the scope move focus onto this row. When no child
        // focus was saved, the first item's requester serves as the fallback target.
        LazyRow(
            modifier =
                Modifier
                    .then(autoScrollModifier)
                    .focusRequester(scope.row)
                    .ifElse(
                        requesters.isNotEmpty(),
                        Modifier.focusRestorer(
                            requesters.firstOrNull() ?: FocusRequester.Default,
                        ),
                    ),
            state = state,
            contentPadding = contentPadding,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Trims the list to at most maxItems entries; an empty list composes no items.
            val rowItems = items.subList(0, items.size.coerceAtMost(maxItems))
            // Keys depend only on the category id and the position, so an item that changes at a
            // given position keeps the same slot.
            itemsIndexed(
                items = rowItems,
                key = { index, _ ->
                    "row_${scope.category.id}_item_$index"
                },
                contentType = { index, item ->
                    item.contentType(index, scope.isFeatured)
                },
            ) { index, item ->
                when {
                    // Null entries still occupy a slot as a black placeholder card with a no-op
                    // click, even at index 10.
                    item == null -> {
                        Card(
                            onClick = {},
                            modifier = itemModifier,
                            colors = CardDefaults.colors(containerColor = Color.Black),
                        ) {
                        }
                    }
                    // In non-featured rows, index 10 is the slot just past the ten content items,
                    // so a row trimmed to 11 entries renders its last entry as the View All tile
                    // instead of content. The non-null item reaching this branch is passed to
                    // onItemFocused as is.
                    !scope.isFeatured && index == MAX_ITEMS_PER_ROW -> {
                        // rowItems holds at most 11 entries here, so the View All tile at index 10
                        // is always last and Next-direction focus stops on it.
                        val isFirst = index == 0
                        val isLast = index == rowItems.indices.last

                        // Clicking the tile calls onViewAllClick rather than onItemClick.
                        CategoryRowViewAllItem(
                            onViewAllClick,
                            modifier =
                                itemModifier
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            onItemFocused(scope, index, item)
                                        }
                                    }
                                    .ifElse(isLast, Modifier.focusProperties { next = FocusRequester.Cancel })
                                    .ifElse(
                                        isFirst,
                                        Modifier.focusProperties { previous = FocusRequester.Cancel },
                                    ),
                            requester = requesters[index],
                            focusColor = scope.accentColor,
                            contentPadding = scope.layoutModifiers.padding(),
                        )
                    }
                    else -> {
                        val isFirst = index == 0
                        // rowItems.indices.last is only read while composing an item, so rowItems
                        // is non-empty here. Next-direction focus is cancelled at the last index and
                        // Previous-direction focus at index 0.
                        val isLast = index == rowItems.indices.last

                        // The click reports the position within the row, not an item identifier.
                        CategoryRowItem(
                            imageUrl = item.imageUrl,
                            title = item.title,
                            format = item.format,
                            onClick = { onItemClick(index) },
                            modifier =
                                itemModifier
                                    .onFocusChanged { state ->
                                        if (state.isFocused) {
                                            onItemFocused(scope, index, item)
                                        }
                                    }
                                    .ifElse(isLast, Modifier.focusProperties { next = FocusRequester.Cancel })
                                    .ifElse(
                                        isFirst,
                                        Modifier.focusProperties { previous = FocusRequester.Cancel },
                                    ),
                            focusColor = scope.accentColor,
                            contentPadding = scope.layoutModifiers.padding(),
                            requester = requesters[index],
                            size = size,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CategoryRowTitle(title: String, modifier: Modifier = Modifier) {
    // Draws the row title in the theme's titleLarge style using the onSurface color.
    Text(
        text = title,
        style = MaterialTheme.typography.titleLarge,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = modifier,
    )
}

@TvPreview
@Composable
private fun CategoryRowPreview() {
    // Composes only the theme and an empty full-screen column; no row is rendered in the preview.
    AppTheme {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
        }
    }
}

/**
 * Keeps the LazyRow's content types in step with the when branches above. For example, a non-null
 * item at index 10 of a non-featured row is type 1, a null item at index 10 is type 0, and the
 * same index in a featured row is type 2.
 */
private fun CardItemState?.contentType(index: Int, isFeatured: Boolean): Int =
    if (this == null) {
        0
    } else if (!isFeatured && index == MAX_ITEMS_PER_ROW) {
        1 // View All
    } else {
        2 // Content
    }
