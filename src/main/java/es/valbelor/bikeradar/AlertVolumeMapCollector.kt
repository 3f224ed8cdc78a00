/*
 * Narrows each preference snapshot to its alert volume and hands that Int straight to the
 * downstream collector, inside the same emission.
 */
package es.valbelor.bikeradar

import es.valbelor.bikeradar.data.PrefsSnapshot
import kotlinx.coroutines.flow.FlowCollector

// Private class invoked inside Flow.map wrapper
class AlertVolumeMapCollector(private val collector: FlowCollector<Int>) : FlowCollector<PrefsSnapshot> {
    override suspend fun emit(value: PrefsSnapshot) = collector.emit(value.alertVolume)
}
