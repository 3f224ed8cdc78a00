/*
 * The camera light's side of a dashcam link: whether its GATT link is up, whether the rider holds
 * the light by hand, and the report of a set that did not land. The light itself is set like the
 * radar's (a mode written to its light characteristic), so CameraLightController is that class.
 * The connectAndRunCameraLight* steps are what cameraLightSetup and cameraLightFlip call.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

typealias CameraLightController = RadarLightController

class CameraLightLinkController(
    private val context: Context,
    private val journal: (String) -> Unit,
) {
    @Volatile
    var cameraLightGattActive = false

    @Volatile
    var cameraLightUserOverride = false

    /**
     * Reports a set of [mode] that did not land, unless the link is gone or no longer answers:
     * then the link, not the light, failed.
     */
    suspend fun reportFailedSet(
        mode: RadarLightMode,
        landed: Boolean,
        linkGone: suspend () -> Boolean,
        linkAnswers: suspend () -> Boolean,
    ) {
        if (landed) return
        if (linkGone() || !linkAnswers()) {
            Log.i("BikeRadar.Light", "camera light set of $mode not reported: the link went away")
            return
        }
        reportLightFailure(context, journal, "camera light set failed mode=$mode", "camera light")
    }
}

/**
 * Sets the mode for [phase] on the camera light ([reason] for the log). Null while the link is
 * down or the rider holds the light; else the mode and whether it landed.
 */
internal suspend fun connectAndRunCameraLightSetLight(
    controller: CameraLightLinkController,
    lightSlug: String,
    name: String,
    light: CameraLightController,
    phase: LightAutoModeDecider.Phase,
    reason: String,
): Pair<RadarLightMode, Boolean>? {
    if (!controller.cameraLightGattActive || controller.cameraLightUserOverride) return null
    val mode = LightAutoModeDecider.modeFor(phase)
    val landed = applyWithRetry({ controller.cameraLightUserOverride }) { light.setMode(mode) }
    Log.i("BikeRadar.Light", "$lightSlug ($name) $reason mode=$mode landed=$landed")
    return mode to landed
}

/** The link went down, or the app is ending it. */
internal fun connectAndRunCameraLightLinkGone(linkDown: AtomicBoolean, endedByApp: AtomicBoolean): Boolean =
    linkDown.get() || endedByApp.get()

/** The link is open and the camera answered its last GATT operation. */
internal fun connectAndRunCameraLightLinkAnswers(gatt: Ref.ObjectRef<BluetoothGatt?>, queue: BleOpQueue): Boolean =
    gatt.element != null && queue.answering
