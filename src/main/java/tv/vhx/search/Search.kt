/*
 * Draws the search screen from SearchViewModel's flows: a query field, a filter button, then one
 * lazy list. Edits, the clear button and the keyboard's search key all go through the model's
 * search. The list shows recent searches while the query is blank, nothing while results are null,
 * a no-results line for an empty answer, or else a video section and a collection section. Taps on
 * a result or its options button go out through onItemAction, together with the result's
 * PositionInfo.
 */
package tv.vhx.search

import android.widget.ImageView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import com.valrebex.player.ott.models.Item
import tv.vhx.R
import tv.vhx.api.models.collection.Collection
import tv.vhx.api.models.video.Video
import tv.vhx.collection.viewholders.VHXListItemHolder.ListItemAction
import tv.vhx.ui.item.ItemContext
import tv.vhx.util.imaging.ImageHelper

/** Where a result sits in the list it was picked from (one column: [row] is its place, [column] 0). */
data class PositionInfo(val position: Int, val total: Int, val row: Int, val column: Int)

/** The search screen: the query field and filter button, then the recent searches or the results. */
@Composable
fun Search(
    modifier: Modifier = Modifier,
    onFilterSearch: () -> Unit,
    onItemAction: (ListItemAction, PositionInfo) -> Unit,
) {
    /**
     * The model comes from the current ViewModelStoreOwner, so the query and results survive
     * recomposition.
     */
    val model: SearchViewModel = viewModel()
    val query by model.query.collectAsState()
    val results by model.results.collectAsState()
    val recent by model.recentSearches.collectAsState()
    val filters by model.filters.collectAsState()
    val selected by model.selectedFilters.collectAsState()
    Surface(modifier.fillMaxSize()) { Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Typing searches with debounce, so the request waits for a pause. The close icon
            // shows only when there is text, and it empties the query. The keyboard's search key
            // runs the current query at once.
            TextField(
                value = query,
                onValueChange = { model.search(it, true) },
                modifier = Modifier.weight(1f).padding(8.dp),
                placeholder = { Text(stringResource(R.string.tab_search)) },
                leadingIcon = { Icon(Icons.Default.Search, null) },
                trailingIcon = { if (query.isNotEmpty()) IconButton({ model.search("", false) }) { Icon(Icons.Default.Close, null) } },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { model.search(query, false) }),
            )
            // The button appears only when the site offers filters. Its label counts the options
            // chosen across all filters; two genres and one year give 3.
            if (filters.isNotEmpty()) TextButton(onFilterSearch) {
                val count = selected.values.sumOf { it.size }
                Text(if (count > 0) stringResource(R.string.search_filters_count, count) else stringResource(R.string.search_filters))
            }
        }
        val videosTitle = stringResource(R.string.search_videos_title)
        val collectionsTitle = stringResource(R.string.search_collections_title)
        LazyColumn {
            // Copied into a local so the null check below can smart-cast it, which a delegated
            // property does not allow.
            val found = results
            when {
                // A blank query lists recent searches, or nothing if there are none. Tapping an
                // entry searches it at once, and its close button removes only that entry.
                query.isBlank() -> if (recent.isNotEmpty()) {
                    item { SectionTitle(stringResource(R.string.search_recent_title)) }
                    itemsIndexed(recent) { _, text ->
                        Row(Modifier.fillMaxWidth().clickable { model.search(text, false) }.padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(text, Modifier.weight(1f))
                            IconButton({ model.clearRecentSearch(text) }) { Icon(Icons.Default.Close, stringResource(R.string.search_recent_remove)) }
                        }
                    }
                }
                // Null means a search is running or none has started, so the list stays empty.
                found == null -> Unit
                // Both lists empty, which the model also sets when a request fails, gives the
                // message naming the searched text.
                found.videos.isEmpty() && found.collections.isEmpty() ->
                    item { Text(stringResource(R.string.search_no_results, found.query), Modifier.padding(16.dp)) }
                else -> {
                    results(videosTitle, found.videos, onItemAction)
                    results(collectionsTitle, found.collections, onItemAction)
                }
            }
        }
    } }
}

/**
 * Adds one titled section. An empty list adds nothing, so no heading ever stands alone.
 */
private fun LazyListScope.results(title: String, items: List<Item>, onItemAction: (ListItemAction, PositionInfo) -> Unit) {
    if (items.isEmpty()) return
    item { SectionTitle(title) }
    // Keys carry the section title, so an id appearing among both videos and collections still
    // gets distinct keys.
    itemsIndexed(items, key = { _, it -> "$title${it.id}" }) { index, item ->
        val position = PositionInfo(index, items.size, index, 0)
        // The host view goes with the Selected action, and its resources supply the collection
        // count plural below.
        val view = LocalView.current
        Row(Modifier.fillMaxWidth().clickable { onItemAction(ListItemAction.Selected(ItemContext(item), view), position) }.padding(start = 16.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The update block reloads the 16:9 medium thumbnail whenever the row recomposes with
            // an item.
            AndroidView({ ImageView(it).apply { scaleType = ImageView.ScaleType.CENTER_CROP } }, Modifier.size(96.dp, 54.dp),
                update = { ImageHelper.load(it, item.thumbnails?.aspectRatio16by9?.medium) })
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(item.title.orEmpty(), style = MaterialTheme.typography.titleSmall)
                // Videos show their formatted duration and collections their item count; any other
                // item has no subtitle line.
                val subtitle = when (item) {
                    is Video -> item.duration.formatted
                    is Collection -> view.resources.getQuantityString(R.plurals.collection_items_count, item.itemsCount, item.itemsCount)
                    else -> null
                }
                subtitle?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            }
            // The options button reports the same position as a tap on the row.
            IconButton({ onItemAction(ListItemAction.OptionsSelected(ItemContext(item)), position) }) { Icon(Icons.Default.MoreVert, null) }
        }
    }
}

/**
 * Used for the recent, video and collection headings alike.
 */
@Composable
private fun SectionTitle(text: String) =
    Text(text, Modifier.padding(start = 16.dp, top = 16.dp, bottom = 8.dp), style = MaterialTheme.typography.titleMedium)
