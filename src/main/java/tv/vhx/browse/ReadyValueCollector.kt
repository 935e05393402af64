/*
 * Unwraps each Ready row state and emits its payload; any other value throws a ClassCastException.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.FlowCollector

class ReadyValueCollector(
    private val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit((value as RowState.Ready<*>).value)
    }
}
