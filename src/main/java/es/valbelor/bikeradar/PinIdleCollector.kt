/*
 * Ignores each Long value and calls startPinIfIdle once per emission.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.FlowCollector

// Starts the pin if idle on every emitted value.
class PinIdleCollector(private val service: BikeRadarService) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        service.startPinIfIdle()
    }
}
