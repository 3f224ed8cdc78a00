/*
 * Holds one cue string; when run, it suspends while the service's ride stats observe that cue.
 */
package es.valbelor.bikeradar

// One-shot that records an alert cue in the ride stats
private class AlertCueTask(private val service: BikeRadarService, private val cue: String) {
    suspend fun run() = service.rideStats.observeAlertCue(cue)
}
