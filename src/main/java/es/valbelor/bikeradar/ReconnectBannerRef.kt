/*
 * Routes each reconnect link visual to the service's banner setter through a single-argument
 * callback.
 */
package es.valbelor.bikeradar

private class ReconnectBannerRef(private val service: BikeRadarService) : (RadarLinkVisualDecider.LinkVisual) -> Unit {
    override fun invoke(v: RadarLinkVisualDecider.LinkVisual) = service.setReconnectBanner(v)
}
