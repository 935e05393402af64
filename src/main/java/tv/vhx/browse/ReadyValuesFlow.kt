/*
 * Exposes an upstream of Ready states as a flow of category-row lists by unwrapping each payload
 * through ReadyValueCollector.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReadyValuesFlow(
    private val upstream: Flow<Any?>
) : Flow<List<BrowseRow.CategoryRow>> {
    /**
     * The collector cast is unchecked, so payloads are not verified to be category-row lists.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<List<BrowseRow.CategoryRow>>) {
        upstream.collect(ReadyValueCollector(collector as FlowCollector<Any?>))
    }
}
