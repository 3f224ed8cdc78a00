/*
 * Works as a hand-written map over PrefsSnapshot: collecting it collects the source and passes
 * each radarMac through RadarMacCollector.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps a PrefsSnapshot flow to its `radarMac` values.
class RadarMacFlow(private val source: Flow<PrefsSnapshot>) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(RadarMacCollector(collector))
    }
}
