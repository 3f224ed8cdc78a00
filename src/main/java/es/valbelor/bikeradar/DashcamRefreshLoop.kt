/*
 * Keeps the dashcam probe ticking until the coroutine is cancelled or tick throws. Each tick gets
 * the monotonic time since boot, which keeps counting through sleep and ignores wall-clock
 * changes.
 */
package es.valbelor.bikeradar

import android.os.SystemClock
import kotlinx.coroutines.delay

// Private class invoked as suspend lambda: ticks the dashcam probe every 2 s
private class DashcamRefreshLoop(private val probe: DashcamProbe) {
    suspend fun run() {
        while (true) {
            probe.tick(SystemClock.elapsedRealtime())
            // The wait comes after the tick, so ticks are spaced two seconds plus however long
            // tick takes.
            delay(2_000)
        }
    }
}
