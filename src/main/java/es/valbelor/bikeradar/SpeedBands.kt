/*
 * The closing speeds, in km/h, at which a vehicle turns amber and red (RadarThreatRender).
 */
package es.valbelor.bikeradar

data class SpeedBands(val amberKmh: Int, val redKmh: Int)
