/*
 * On each radar MAC emission it calls followRadarPin and then startPinIfIdle, in that order, and
 * it ignores the emitted value.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.FlowCollector

// Collector for radar MAC changes: re-follows the radar pin
// with default arguments, then starts the pin if idle.
class PinFollowingCollector(private val service: BikeRadarService) : FlowCollector<String> {
    @Suppress("UNUSED_PARAMETER") override suspend fun emit(value: String) {
        service.followRadarPin()
        service.startPinIfIdle()
    }
}
