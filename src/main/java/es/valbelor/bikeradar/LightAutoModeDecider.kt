/*
 * Plans the automatic light: the phase (day or night) at link start and the next day/night
 * boundary, from sunrise and sunset at the ride location (the manual location when valid, else
 * the cached approximate one). Sunrise and sunset come from the usual solar equation (mean
 * anomaly, equation of centre, declination, hour angle at -0.833° for refraction and the sun's
 * disc). Where the sun neither rises nor sets within a day the phase holds and nothing flips.
 */
package es.valbelor.bikeradar

import android.content.Context
import es.valbelor.bikeradar.data.Prefs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

object LightAutoModeDecider {

    enum class Phase { DAY, NIGHT }

    /**
     * [initial] is the phase to set at link start, null while a manual override holds the light;
     * [flipAt] (epoch ms) is the next boundary, after which [flipTo] holds; null in polar day or
     * night.
     */
    data class Plan(val initial: Phase?, val flipAt: Long?, val flipTo: Phase)

    private const val DAY_MS = 86_400_000L
    private const val J1970 = 2440587.5
    private const val J2000 = 2451545.0

    fun modeFor(phase: Phase): RadarLightMode =
        if (phase == Phase.NIGHT) RadarLightMode.NIGHT_FLASH else RadarLightMode.DAY_FLASH

    fun plan(nowMs: Long, lat: Double, lon: Double, override: Boolean): Plan {
        val events = (-1..1).flatMap { sunEvents(nowMs + it * DAY_MS, lat, lon) }.sortedBy { it.first }
        val next = events.firstOrNull { it.first > nowMs }
        val phase = events.lastOrNull { it.first <= nowMs }?.second
            ?: next?.second?.let { if (it == Phase.DAY) Phase.NIGHT else Phase.DAY }
            ?: if (hourAngleCos(nowMs, lat, lon).second < -1) Phase.DAY else Phase.NIGHT
        return Plan(phase.takeUnless { override }, next?.first, next?.second ?: phase)
    }

    /** The ride location as (lat, lon), or null when none is known. */
    fun rideLocation(context: Context): Pair<Double, Double>? {
        val prefs = Prefs(context)
        return RideLocationResolver.validManualLocation(prefs.manualLocationLat, prefs.manualLocationLon)
            ?: LocationCache.takeIf { it.refreshIfStale(context) }?.current()
    }

    /** Sunrise (to DAY) and sunset (to NIGHT) of the solar day around [atMs]; none in polar day or night. */
    private fun sunEvents(atMs: Long, lat: Double, lon: Double): List<Pair<Long, Phase>> {
        val (transit, cosOmega) = hourAngleCos(atMs, lat, lon)
        if (cosOmega < -1 || cosOmega > 1) return emptyList()
        val half = Math.toDegrees(acos(cosOmega)) / 360.0
        return listOf(toMs(transit - half) to Phase.DAY, toMs(transit + half) to Phase.NIGHT)
    }

    /** Solar transit (Julian date) of the day around [atMs] and the cosine of the sunset hour angle. */
    private fun hourAngleCos(atMs: Long, lat: Double, lon: Double): Pair<Double, Double> {
        val n = floor(atMs.toDouble() / DAY_MS + J1970 - J2000 + 0.0008)
        val jStar = n - lon / 360.0
        val m = Math.toRadians((357.5291 + 0.98560028 * jStar).mod(360.0))
        val c = 1.9148 * sin(m) + 0.02 * sin(2 * m) + 0.0003 * sin(3 * m)
        val lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372).mod(360.0))
        val transit = J2000 + jStar + 0.0053 * sin(m) - 0.0069 * sin(2 * lambda)
        val sinDelta = sin(lambda) * sin(Math.toRadians(23.4397))
        val cosDelta = cos(asin(sinDelta))
        val phi = Math.toRadians(lat)
        return transit to (sin(Math.toRadians(-0.833)) - sin(phi) * sinDelta) / (cos(phi) * cosDelta)
    }

    private fun toMs(julian: Double): Long = ((julian - J1970) * DAY_MS).toLong()
}
