/*
 * Computes reconnect delays as pure functions. grow shifts current left one bit, for example 2000
 * to 4000, then clamps the result to the cap.
 */
package es.valbelor.bikeradar

import kotlin.random.Random

/**
 * The radar supervisor loop's two timing policies as pure functions of their inputs.
 */
object ReconnectLoopPlanner {
    /**
     * A fast retry waits a fixed 1.5s; otherwise the base delay is jittered.
     */
    fun nextDelayMs(baseMs: Long, fastRetry: Boolean, random: Random = Random.Default): Long {
        // A fast retry ignores baseMs and random entirely.
        if (fastRetry) return 1500L
        return jittered(baseMs, random)
    }

    /**
     * Doubles the current delay, capped at [reconnectBackoffCap].
     */
    fun grow(current: Long, base: Long, factor: Long?, jitterMin: Long, jitterMax: Long): Long =
        (current shl 1).coerceAtMost(
            reconnectBackoffCap(base, factor, jitterMin, jitterMax),
        )
}
