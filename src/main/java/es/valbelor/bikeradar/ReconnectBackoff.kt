/*
 * The two timing rules under ReconnectLoopPlanner: a delay moved by up to a fifth either way, so
 * links that dropped together do not retry in step, and the ceiling the backoff grows to.
 */
package es.valbelor.bikeradar

import kotlin.random.Random

/** [baseMs] ± 20%: 2000 gives 1600 to 2399. */
fun jittered(baseMs: Long, random: Random): Long =
    baseMs + (baseMs * (random.nextDouble() * 0.4 - 0.2)).toLong()

/**
 * The ceiling the reconnect backoff grows to: [factor] times [base] ([base] alone without a
 * factor) less [jitterMax], so a delay moved by a jitter within [jitterMin]..[jitterMax] stays
 * under factor times base; never so low that the jittered delay falls under [base].
 */
fun reconnectBackoffCap(base: Long, factor: Long?, jitterMin: Long, jitterMax: Long): Long =
    (base * (factor ?: 1L) - jitterMax).coerceAtLeast(base - jitterMin)
