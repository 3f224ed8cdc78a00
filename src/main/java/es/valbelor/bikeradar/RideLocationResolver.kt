/*
 * Rules for the places a ride's location can come from: a coordinate pair counts only when both
 * values are set, finite and within the Earth's ranges.
 */
package es.valbelor.bikeradar

object RideLocationResolver {

    fun isValidLat(lat: Double): Boolean = lat in -90.0..90.0

    fun isValidLon(lon: Double): Boolean = lon in -180.0..180.0

    /** The manual location as (lat, lon), or null when it is unset or out of range. */
    fun validManualLocation(lat: Double?, lon: Double?): Pair<Double, Double>? =
        if (lat != null && lon != null && isValidLat(lat) && isValidLon(lon)) lat to lon else null
}
