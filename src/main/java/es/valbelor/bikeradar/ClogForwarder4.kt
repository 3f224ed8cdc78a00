/*
 * Passes each log string unchanged to the service's clog method, as a plain String function.
 */
package es.valbelor.bikeradar

// Private class function reference: BikeRadarService::clog
private class ClogForwarder4(private val service: BikeRadarService) : (String) -> Unit {
    override fun invoke(s: String) = service.clog(s)
}
