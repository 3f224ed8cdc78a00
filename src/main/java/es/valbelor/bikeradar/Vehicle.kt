package es.valbelor.bikeradar

/** Vehicle detected by the radar. */
data class Vehicle(
    val id: Int,
    val distanceM: Int,
    val speedMs: Float, // negative = approaching
    val size: VehicleSize = VehicleSize.CAR,
    val templateLengthM: Float = 0f,
    val templateWidthM: Float = 0f,
    val lateralPos: Float = 0f,
    val rangeXm: Float = 0f,      // longitudinal distance
    val isBehind: Boolean = false,
    val speedXMs: Int? = null,
    val isAlongsideStationary: Boolean = false,
    val lateralUnknown: Boolean = false,
    val rangeXmRaw: Float = 0f,
    val bornAtMs: Long = 0,
    val bornDistanceM: Int = Int.MAX_VALUE,
    val bornInformative: Boolean = false,
    val heardAtMs: Long = 0,
) {
    /** Positive = approaching, negative = receding */
    val closingKmh: Int get() = (-speedMs * 3.6f).toInt()
}
