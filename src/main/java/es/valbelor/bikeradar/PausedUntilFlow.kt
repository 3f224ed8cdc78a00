/*
 * Yields the pausedUntilEpochMs values, and every collect call collects the source again with the
 * collector wrapped in PausedUntilCollector.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps a PrefsSnapshot flow to its `pausedUntilEpochMs` values.
class PausedUntilFlow(private val source: Flow<PrefsSnapshot>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        source.collect(PausedUntilCollector(collector))
    }
}
