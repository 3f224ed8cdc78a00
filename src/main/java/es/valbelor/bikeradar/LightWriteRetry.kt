/*
 * Makes at most three attempts with jittered waits between them, checking shouldStop before each;
 * returns false on a stop or after the third failure.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.delay

/**
 * Apply a light mode with bounded retry (schedule 500ms → 1.5s → give up).
 * Returns true on the first successful write.
 *
 * [attempt] reports whether one write attempt succeeded; [shouldStop] is
 * checked before each attempt so the remaining retries can be cancelled.
 */
suspend fun applyWithRetry(
    shouldStop: () -> Boolean = { false },
    attempt: suspend () -> Boolean,
): Boolean {
    if (shouldStop()) return false
    if (attempt()) return true
    // Math.random() * 2 - 1 lies in [-1, 1), so the wait falls in 400 to 599ms after truncation.
    delay(500L + (100.0 * (Math.random() * 2.0 - 1.0)).toLong()) // 500ms ±100ms
    if (shouldStop()) return false
    if (attempt()) return true
    delay(1500L + (300.0 * (Math.random() * 2.0 - 1.0)).toLong()) // 1.5s ±300ms
    if (shouldStop()) return false
    return attempt()
}
