/*
 * The kinds of data the app publishes to Home Assistant; HaHealthBus keeps one health entry each.
 */
package es.valbelor.bikeradar

enum class HaFamily {
    /** Radar battery level, from [HaPublisher.sendBattery]. */
    BATTERY,
}
