/*
 * Forwards only Ready row states downstream, dropping Loading and any other value without
 * emitting.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.FlowCollector

class ReadyStateCollector(
    private val downstream: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        if (value is RowState.Ready<*>) {
            downstream.emit(value)
        }
    }
}
