/*
 * Keeps the last sampled time in a long-valued snapshot state that survives recomposition. A
 * lifecycle-bound coroutine overwrites it once per period. Because the composable reads the value
 * on return, each write recomposes the caller, which then gets the fresh timestamp.
 */
package es.valbelor.bikeradar.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableLongStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay

/**
 * Cheap recomposition clock.
 *
 * The clock uses [repeatOnLifecycle] attached to the [LocalLifecycleOwner]
 * with [Lifecycle.State.RESUMED]. When the owner drops below RESUMED, the
 * ticking coroutine is cancelled, not paused, so no wake-ups happen while
 * the screen is not in the foreground; it restarts on the next resume.
 *
 * Returns a lazily-updating `now` timestamp suitable for age comparisons.
 * `now()` is passed in so callers can supply their own time source.
 *
 * Tick cadence defaults to 5 s.
 */
@Composable
fun rememberStatusClock(
    periodMs: Long = 5_000,
    now: () -> Long = System::currentTimeMillis,
): Long {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Sampled once on first composition, so the first frame gets a real time rather than zero.
    val nowMs = remember { mutableLongStateOf(now()) }
    // Keyed only on the lifecycle owner, so a new owner cancels the old loop and starts another.
    // The running loop keeps the periodMs and now values it captured at launch.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                // Strictly-changing value so every tick is observed as a change,
                // even if `now()` repeats a value.
                val current = now()
                // Example: with a stored value of 1000, a repeated reading of 1000 is written as
                // 1001.
                nowMs.longValue = if (current == nowMs.longValue) current + 1 else current
                delay(periodMs)
            }
        }
    }
    // Reading longValue here subscribes the caller's composition to every tick.
    return nowMs.longValue
}
