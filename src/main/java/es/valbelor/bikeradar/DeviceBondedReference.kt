/*
 * Exposes BikeRadarService.onDeviceBonded as a two-argument function, and the nullable second
 * string passes through unchanged.
 */
package es.valbelor.bikeradar

// Function reference to [BikeRadarService.onDeviceBonded].
class DeviceBondedReference(private val receiver: BikeRadarService) :
    (String, String?) -> Unit {
    override fun invoke(mac: String, name: String?) {
        receiver.onDeviceBonded(mac, name)
    }
}
