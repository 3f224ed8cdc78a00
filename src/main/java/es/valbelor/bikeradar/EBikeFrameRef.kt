/*
 * Wraps the service's e-bike frame handler as a plain function, so each live data snapshot is
 * passed on unchanged.
 */
package es.valbelor.bikeradar

// Private class function reference: BikeRadarService::onEBikeFrame
private class EBikeFrameRef(private val service: BikeRadarService) : (LiveDataSnapshot) -> Unit {
    override fun invoke(snapshot: LiveDataSnapshot) = service.onEBikeFrame(snapshot)
}
