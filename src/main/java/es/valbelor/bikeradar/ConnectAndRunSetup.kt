/*
 * Runs the setup steps of a radar link once it connects. It first queues descriptor writes to turn
 * on notifications, then, under linkLock and only if the link is still up, installs the bridge
 * handler for light requests and publishes the live GATT and queue on the controller. Last, it
 * applies the boot light mode and, if that yields counts, starts a coroutine that keeps following
 * phase changes. The controller, linkDown, appSetLight and v2Frames are shared with other code.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

import es.valbelor.bikeradar.ipc.RadarControlBridge

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds every dependency of one setup pass; the Ref wrappers let run() read the current GATT
 * handle and link state rather than copies.
 */
class ConnectAndRunSetup(
    private val probeOn: Boolean,
    private val autoMode: Boolean,
    private val enableCharacteristic: BluetoothGattCharacteristic?,
    private val queue: BleOpQueue,
    private val gatt: Ref.ObjectRef<BluetoothGatt>,
    private val probe12: BluetoothGattCharacteristic?,
    private val linkLock: Any,
    private val autoLight: RadarLightController?,
    private val initial: LightAutoModeDecider.Phase?,
    private val linkDown: Ref.BooleanRef,
    private val light: RadarLightController?,
    private val controller: RadarLinkController,
    private val appSetLight: AtomicBoolean,
    private val v2Frames: MutableStateFlow<Int>,
    private val jobs: CoroutineScope,
    private val receipts: StreamReceipts,
) {
    suspend fun run() {
        // Enable notifications on the probe characteristic when probing or in auto mode.
        if (probeOn || autoMode) {
            // The queue runs these descriptor writes in call order, so this one is sent before the
            // probe12 one.
            enableCharacteristic?.let { queue.writeCccd(gatt.element, it) }
        }

        // Enable notifications on the 0x12 probe characteristic when the device has it.
        if (probe12 != null) queue.writeCccd(gatt.element, probe12)

        // Expose the light tuner and the live GATT handles only while the link is still up.
        synchronized(linkLock) {
            if (!linkDown.element) {
                if (light != null) {
            // Remembers the last (mode, applied) pair so the journal only gets a line when the
            // outcome changes; the first call always logs because the reference starts null.
            val lastReceipt = AtomicReference<Pair<RadarLightMode, Boolean>>()
            RadarControlBridge.install { requested ->
                // A request through the bridge counts as an app/user override.
                appSetLight.set(true)
                // Calls radarLightWriteLanded only when writeLightForGrantedApp returns true, and
                // the handler returns that result to the bridge caller.
                val landed = if (RadarLinkController.writeLightForGrantedApp({ light.setLightMode(it) }, requested, 6000L)) { controller.radarLightWriteLanded(); true } else false
                // Example: two identical requests that both land log once; a third that fails logs
                // again because (mode, false) differs.
                if (lastReceipt.getAndSet(requested to landed) != (requested to landed)) {
                    controller.journal("radar light set for another app mode=$requested applied=$landed")
                }
                landed
            }
        }
                if (probeOn) {
                    controller.liveRadarGatt = gatt.element
                    controller.liveRadarQueue = queue
                }
            }
        }

        // Apply the initial automatic light mode, then keep following phase changes.
        autoLight?.let { c ->
            initial?.let { boot ->
                val bootMode = RadarLinkController.connectAndRunModeFor(controller, boot)
                // True once the user or an app has set the light itself.
                val appMode: () -> Boolean = { controller.radarLightUserOverride || appSetLight.get() }
            // A null result means no counts came back, so no follow-up job is started.
            val bootCounts = RadarLinkController.connectAndRunSetLight(controller, linkLock, v2Frames, linkDown, c, boot, bootMode, appMode)
                if (bootCounts != null) {
                    val (frames, landed) = bootCounts
                    // Keep tracking mode changes for the rest of the link.
                    jobs.launch(start = CoroutineStart.UNDISPATCHED) {
                        // UNDISPATCHED runs this block at once in the caller's thread up to its
                        // first suspension, before run() returns.
                        ReportFailedSetAction(boot,bootMode,frames,landed,appMode,v2Frames,controller,linkLock,receipts,linkDown).invoke()
                    }
                }
            }
        }
    }

}
