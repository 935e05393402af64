/*
 * Turns each upstream row state into a list of category rows and emits it downstream. For each
 * shown collection it reuses or creates an items source in the view model's cache, and it
 * publishes that source as the featured row source.
 */
package tv.vhx.browse

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.FlowCollector
import tv.vhx.api.models.collection.Collection

class CategoryRowsMapper(
    private val downstream: FlowCollector<RowState<List<BrowseRow.CategoryRow>>>,
    private val viewModel: BrowseContentViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Every upstream value must be a RowState, or this cast throws a ClassCastException.
        val input = value as RowState<*>
        val output = when (input) {
            is RowState.Loading -> RowState.Loading
            is RowState.Ready -> {
                // A Ready payload must be a Collection or null.
                val collection = input.value as Collection?
                if (collection == null) {
                    // A null collection gives a ready but empty row list rather than staying in
                    // Loading.
                    RowState.Ready(emptyList())
                } else {
                    // Items sources are cached per collection id
                    val itemsSource = viewModel.categoryItemsSourceMap[collection.id] ?: FeaturedRowsItemsSource(
                        collectionWithItems = collection,
                        siteApiClient = viewModel.getSiteApiClient(),
                        pageSize = 50,
                        scope = viewModel.viewModelScope,
                    ).also { source ->
                        viewModel.categoryItemsSourceMap[collection.id] = source
                    }
                    // The shown collection's source, new or cached, becomes the featured row source.
                    viewModel.featuredRowItemsSource = itemsSource as? CollectionItemsSource<BrowseRowItem>
                    // Emits exactly one row keyed by the collection id, so later emissions for the
                    // same id share the cached source.
                    RowState.Ready(listOf(BrowseRow.CategoryRow(collection.id, collection, itemsSource)))
                }
            }
        }
        // Loading passes through unchanged, so downstream sees each upstream state once.
        downstream.emit(output)
    }
}
