/*
 * Extracts pausedUntilEpochMs from each PrefsSnapshot and emits it to the wrapped Long collector,
 * which PausedUntilFlow supplies.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot

import kotlinx.coroutines.flow.FlowCollector

// Forwards the `pausedUntilEpochMs` field of each PrefsSnapshot
// to the wrapped collector.
class PausedUntilCollector(private val collector: FlowCollector<Long>) : FlowCollector<PrefsSnapshot> {
    override suspend fun emit(value: PrefsSnapshot) {
        collector.emit(value.pausedUntilEpochMs)
    }
}
