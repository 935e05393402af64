/*
 * Maps an upstream flow of row states into category-row states by collecting it through a
 * CategoryRowsMapper tied to the view model.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CategoryRowsFlow(
    private val upstream: Flow<Any?>,
    private val viewModel: BrowseContentViewModel
) : Flow<RowState<List<BrowseRow.CategoryRow>>> {
    override suspend fun collect(collector: FlowCollector<RowState<List<BrowseRow.CategoryRow>>>) {
        upstream.collect(CategoryRowsMapper(collector, viewModel))
    }
}
