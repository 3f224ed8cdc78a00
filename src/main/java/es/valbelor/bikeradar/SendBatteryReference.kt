/*
 * Turns HaPublisher.sendBattery into a suspending function value and returns that call's result
 * unchanged.
 */
package es.valbelor.bikeradar

// Function reference to [HaPublisher.sendBattery].
class SendBatteryReference(private val receiver: HaPublisher) : suspend (String, Int) -> Any? {
    override suspend fun invoke(mac: String, level: Int): Any? = receiver.sendBattery(mac, level)
}
