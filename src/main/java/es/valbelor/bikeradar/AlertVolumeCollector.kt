/*
 * Pushes each alert volume percentage to the service's beeper. Values are dropped with no effect
 * while the beeper is null.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.FlowCollector

// Private class collecting alert volume changes into the beeper
class AlertVolumeCollector(private val service: BikeRadarService) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        service.alertBeeper?.setVolumePct(value)
    }
}
