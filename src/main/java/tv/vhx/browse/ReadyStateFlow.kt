/*
 * Wraps an upstream flow so its collectors receive only Ready row states, filtered by
 * ReadyStateCollector.
 */
package tv.vhx.browse

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ReadyStateFlow(private val upstream: Flow<Any?>) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        upstream.collect(ReadyStateCollector(collector))
    }
}
