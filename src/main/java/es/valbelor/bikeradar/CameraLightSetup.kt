/*
 * Performs the first light-mode write for a session and passes any failure reporting to a
 * coroutine on jobs. It checks the link through the shared flags, gatt reference and op queue. The
 * caller never waits on that report.
 */
package es.valbelor.bikeradar

import android.bluetooth.BluetoothGatt
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Writes the [plan]'s initial light mode and, when the write yields a result,
 * reports a set that did not land on [jobs] without blocking the caller.
 *
 * Returns without writing when the initial is null (manual override active).
 */
internal suspend fun cameraLightSetup(
    plan: LightAutoModeDecider.Plan,
    controller: CameraLightLinkController,
    lightSlugEarly: String,
    name: String,
    lightController: CameraLightController,
    jobs: CoroutineScope,
    linkDown: AtomicBoolean,
    endedByApp: AtomicBoolean,
    gatt: Ref.ObjectRef<BluetoothGatt?>,
    queue: BleOpQueue,
) {
    val initial = plan.initial
    if (initial == null) {
        Log.i("BikeRadar.Light", "initial mode skipped (manual override active)")
    } else {
        // A null write result ends the function without reporting anything.
        val (mode, landed) = connectAndRunCameraLightSetLight(
            controller, lightSlugEarly, name, lightController, initial, "initial",
        ) ?: return
        // Launched rather than awaited, so returning from setup never waits on the link checks
        // that reportFailedSet may run.
        jobs.launch {
            controller.reportFailedSet(
                mode,
                landed,
                { connectAndRunCameraLightLinkGone(linkDown, endedByApp) },
                { connectAndRunCameraLightLinkAnswers(gatt, queue) },
            )
        }
    }
}
