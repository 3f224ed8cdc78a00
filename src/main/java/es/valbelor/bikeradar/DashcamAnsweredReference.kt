/*
 * Packages a RadarLinkCoordinator as a no-argument callback that reports the dashcam answered.
 */
package es.valbelor.bikeradar

// Function reference to [RadarLinkCoordinator.onDashcamAnswered].
class DashcamAnsweredReference(private val receiver: RadarLinkCoordinator) : () -> Unit {
    override fun invoke() {
        receiver.onDashcamAnswered()
    }
}
