/*
 * Performs one scheduled light-mode change at a day/night boundary. It suspends until the flip
 * time, waits for the initial setup job, then checks the controller's gates again. It writes the
 * mode and hands the outcome to reportFailedSet, whose callbacks read the shared link flags, gatt
 * reference and op queue.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

/**
 * Sleeps until [flipAt] (on the same clock as [nowMs]), waits for the initial
 * [setup] to finish, then writes the light mode for [flipTo] ("sunset" for
 * night, "sunrise" otherwise) and reports the set if it did not land.
 */
internal suspend fun cameraLightFlip(
    flipAt: Long,
    nowMs: Long,
    setup: Job,
    controller: CameraLightLinkController,
    flipTo: LightAutoModeDecider.Phase,
    lightSlugEarly: String,
    name: String,
    lightController: CameraLightController,
    linkDown: AtomicBoolean,
    endedByApp: AtomicBoolean,
    gatt: Ref.ObjectRef<BluetoothGatt?>,
    queue: BleOpQueue,
) {
    // If flipAt is already past, the delay is zero or negative and returns at once, so a late flip
    // runs immediately.
    delay(flipAt - nowMs)
    // Never flip ahead of the initial write.
    setup.join()
    // Re-check the gates: the session may have ended or a user override
    // may have landed while we slept.
    if (!controller.cameraLightGattActive || controller.cameraLightUserOverride) return
    val reason = if (flipTo == LightAutoModeDecider.Phase.NIGHT) "sunset" else "sunrise"
    val write = connectAndRunCameraLightSetLight(
        controller, lightSlugEarly, name, lightController, flipTo, reason,
    ) ?: return
    // A null write result has already returned above, so reporting only happens when a mode and a
    // landed flag exist.
    val (mode, landed) = write
    controller.reportFailedSet(
        mode,
        landed,
        { connectAndRunCameraLightLinkGone(linkDown, endedByApp) },
        { connectAndRunCameraLightLinkAnswers(gatt, queue) },
    )
}
