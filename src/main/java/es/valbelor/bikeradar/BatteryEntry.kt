/*
 * A device's last reported battery level, published under the device's slug, with the name the
 * device goes by.
 */
package es.valbelor.bikeradar

data class BatteryEntry(val name: String, val level: Int)
