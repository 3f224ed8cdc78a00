/*
 * Adapts the service's dashcam slug lookup into a no-argument String supplier that resolves the
 * slug afresh on every call.
 */
package es.valbelor.bikeradar

// Private class that returns resolveDashcamSlug as a function ref
private class DashcamProbeSlugRef(private val service: BikeRadarService) : () -> String {
    override fun invoke(): String = service.resolveDashcamSlug()
}
