/*
 * Draws the explore screen from the view model's hub state. Loading shows nothing, and an error
 * hands the model's reload to onLoadFailed. Content shows the hub buttons as tabs, as a side menu
 * or not at all, next to the selected hub's category rows. The rows page through the hub's
 * categories, each row collects its own cards from the model, and clicks go out through
 * ExploreScope's callbacks.
 */
package tv.vhx.tv.home.explore.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import tv.vhx.tv.home.explore.ContentHub
import tv.vhx.tv.home.explore.ContentHubUiState
import tv.vhx.tv.home.explore.contentKey
import tv.vhx.tv.home.explore.selectedHubIndex
import tv.vhx.tv.home.explore.shouldShowHubsAsMenu
import tv.vhx.tv.home.explore.shouldShowHubsAsTabs
import tv.vhx.api.models.collection.Collection
import tv.vhx.ui.item.ContextParent
import tv.vhx.ui.item.ItemContext

/** The explore screen's state holder, for the rows it draws. */
class ExploreScope(
    val model: BrowseViewModel,
    val onItemClick: (ItemContext<*>) -> Unit = {},
    val onViewAllClick: (Collection) -> Unit = {},
)

/**
 * The TV explore screen: the content hubs (tabs or side menu; focusing one shows it) and the selected hub's category
 * rows. [onLoadFailed] gets the retry of a failed load, [onLoaded] says the categories are in.
 */
@Composable
fun ExploreScope.ExploreScreen(onLoadFailed: (retry: () -> Unit) -> Unit, onLoaded: () -> Unit) {
    // Collected only while the lifecycle is at least started.
    val state by model.uiState.collectAsStateWithLifecycle()
    // Loading draws nothing. An error calls onLoadFailed once for each new error value, because
    // the effect is keyed on that value rather than run on every recomposition.
    when (val content = state) {
        ContentHubUiState.Loading -> Unit
        is ContentHubUiState.Error -> LaunchedEffect(content) { onLoadFailed(model::reload) }
        is ContentHubUiState.Content -> {
            // Both layouts use the same hub buttons; the one at selectedHubIndex is drawn in the
            // primary colour.
            val hubs: @Composable () -> Unit = {
                content.contentHubs.forEachIndexed { index, hub -> HubButton(hub, index == content.selectedHubIndex) }
            }
            when {
                content.shouldShowHubsAsTabs() -> Column(Modifier.fillMaxSize()) {
                    Row(Modifier.padding(24.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) { hubs() }
                    // Keying on contentKey drops the rows, their paging collection and their
                    // effects whenever the key changes, so they start anew.
                    key(content.contentKey) { Categories(content, onLoadFailed, onLoaded) }
                }
                content.shouldShowHubsAsMenu() -> Row(Modifier.fillMaxSize()) {
                    Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) { hubs() }
                    key(content.contentKey) { Categories(content, onLoadFailed, onLoaded) }
                }
                else -> key(content.contentKey) { Categories(content, onLoadFailed, onLoaded) }
            }
        }
    }
}

@Composable
private fun ExploreScope.HubButton(hub: ContentHub, selected: Boolean) {
    // Focus selects a hub just as a click does, so moving along the hubs switches the rows below.
    Button(
        onClick = { model.selectHub(hub) },
        modifier = Modifier.onFocusChanged { if (it.isFocused) model.selectHub(hub) },
        colors = ButtonDefaults.colors(
            containerColor = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = MaterialTheme.colorScheme.onSurface,
        ),
    ) {
        Text(hub.title.orEmpty())
    }
}

@Composable
private fun ExploreScope.Categories(
    content: ContentHubUiState.Content,
    onLoadFailed: (retry: () -> Unit) -> Unit,
    onLoaded: () -> Unit,
) {
    val categories = content.hubCategoriesFlow.collectAsLazyPagingItems()
    val refresh = categories.loadState.refresh
    // Runs again whenever the refresh state changes. A refresh error hands the paging retry to
    // onLoadFailed, a finished refresh calls onLoaded, and a refresh still loading does neither.
    LaunchedEffect(refresh) {
        if (refresh is LoadState.Error) onLoadFailed { categories.retry() }
        if (refresh is LoadState.NotLoading) onLoaded()
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 48.dp)) {
        // Keys come from peek, which reads a loaded category without asking for more pages; a slot
        // that is not loaded falls back to its index.
        items(categories.itemCount, key = { categories.peek(it)?.id ?: it }) { index ->
            val category = categories[index] ?: return@items
            // Indexing categories just above lets paging fetch the next page near the end, and a
            // null slot draws nothing. Each row collects its own card list from the model.
            val cards by model.getCategoryItems(category.collection).collectAsStateWithLifecycle()
            // A click looks its card up by index, so a missing or still-loading card does nothing.
            // A loaded card opens with the collection as its canonical parent.
            CategoryRow(
                index = index,
                category = category,
                items = cards.items,
                onItemClick = { cards.items.getOrNull(it)?.item?.let { item -> onItemClick(ItemContext(item, ContextParent.Collection.Canonical(category.collection))) } },
                onItemFocused = { _, _, _ -> },
                onViewAllClick = { onViewAllClick(category.collection) },
            )
        }
    }
}
