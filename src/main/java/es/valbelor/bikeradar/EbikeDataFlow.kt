/*
 * Derives a flag flow from a snapshot flow. Every snapshot is forwarded, so repeated identical
 * flags reach the downstream collector.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class EbikeDataFlow(private val source: Flow<PrefsSnapshot>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(EbikeDataMapCollector(collector))
    }
}
