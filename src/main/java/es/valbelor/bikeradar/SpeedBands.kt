/*
 * The closing speeds, in km/h, at which a vehicle turns amber and red (RadarThreatRenderKt).
 */
package es.valbelor.bikeradar

data class SpeedBands(val amberKmh: Int, val redKmh: Int)
