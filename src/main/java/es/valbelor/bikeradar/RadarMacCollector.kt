/*
 * Pulls radarMac out of each PrefsSnapshot and emits it downstream, and RadarMacFlow builds this
 * adapter around its collector.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot

import kotlinx.coroutines.flow.FlowCollector

// Forwards the `radarMac` field of each PrefsSnapshot to the
// wrapped collector.
class RadarMacCollector(private val collector: FlowCollector<String>) : FlowCollector<PrefsSnapshot> {
    override suspend fun emit(value: PrefsSnapshot) {
        collector.emit(value.radarMac)
    }
}
