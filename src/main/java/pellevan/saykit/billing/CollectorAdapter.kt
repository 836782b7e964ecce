/*
 * Passes each emitted value straight to the wrapped collector and suspends until the collector has
 * taken it.
 */
package pellevan.saykit.billing

import kotlinx.coroutines.flow.FlowCollector

/**
 * Hands each value on to the downstream collector unchanged.
 */
class CollectorAdapter(private val downstream: FlowCollector<Any?>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(value)
    }
}
