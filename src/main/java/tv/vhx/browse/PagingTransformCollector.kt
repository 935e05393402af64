/*
 * Maps every item of each upstream PagingData through a CategoriesPagingTransform built from the
 * view model, then forwards the mapped paging data downstream.
 */
package tv.vhx.browse

import androidx.paging.PagingData
import androidx.paging.map
import kotlinx.coroutines.flow.FlowCollector

class PagingTransformCollector(
    private val downstream: FlowCollector<Any?>,
    private val viewModel: BrowseContentViewModel
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        val transformedValue = (value as PagingData<Any>).map(CategoriesPagingTransform(viewModel))
        downstream.emit(transformedValue)
    }
}
