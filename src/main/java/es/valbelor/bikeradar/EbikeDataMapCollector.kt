/*
 * Adapts a boolean collector to take preference snapshots, passing on only each snapshot's
 * eBike-data flag.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot

import kotlinx.coroutines.flow.FlowCollector

internal class EbikeDataMapCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<PrefsSnapshot> {
    override suspend fun emit(value: PrefsSnapshot) {
        collector.emit(value.eBikeDataEnabled)
    }
}
