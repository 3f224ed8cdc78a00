/*
 * Watches the V2 stream once setup is done and disconnects the captured GATT when frames stop
 * arriving. Before it disconnects, it logs and journals the length of the silence.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.util.Log
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class V2WatchdogAction(
    private val setup: Job,
    private val controller: RadarLinkController,
    private val receipts: StreamReceipts,
    private val step: LoopStep,
    private val capturedGatt: BluetoothGatt,
) {

    suspend fun invoke() {
        setup.join()
        // Starts the silence clock at the end of setup, so time spent in setup is not counted as
        // silence.
        controller.lastV2FrameMs = controller.clock()
        while (true) {
            // Checks every 2000 ms against a 5000 ms silence limit.
            delay(2000L)
            val now = controller.clock()
            val last = controller.lastV2FrameMs
            if (V2WatchdogDecider.isStale(now, last, 5000L)) {
                val silent = now - last
                Log.w("BikeRadar.Radar", "V2 stream silent ${silent}ms; tearing down GATT")
                val lastReceived = receipts.receivedAgo(now)
                controller.journal("radar V2 stream silent ${silent}ms, last received $lastReceived, loop=${step.word}; tearing down")
                // Mark the close as app-initiated before dropping the link.
                receipts.endingByApp()
                // Errors from disconnect are swallowed, and the watchdog stops after a single
                // teardown.
                runCatching { capturedGatt.disconnect() }
                return
            }
        }
    }
}
