/*
 * Exposes a light controller's setMode as a callable and returns its Boolean result unchanged.
 */
package es.valbelor.bikeradar

class RadarLightModeSetter(
    private val receiver: RadarLightController,
) {
    suspend operator fun invoke(mode: RadarLightMode): Boolean =
        receiver.setMode(mode)
}
