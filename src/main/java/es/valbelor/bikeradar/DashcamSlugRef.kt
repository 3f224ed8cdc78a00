/*
 * Supplies the dashcam slug by asking the service again each time it is invoked.
 */
package es.valbelor.bikeradar

private class DashcamSlugRef(private val service: BikeRadarService) : (() -> String) {
    override fun invoke(): String = service.resolveDashcamSlug()
}
