/*
 * Runs one planned automatic light change: it waits for the planned time and for setup, and skips
 * the change if the radar link is down or the rider has overridden the light. Otherwise it sets
 * the mode through the controller and passes the result to the failure report.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

class AutoLightFlipAction(
    private val flipAt: Long?,
    private val planAtMs: Long,
    private val setup: Job,
    private val controller: RadarLinkController,
    private val flipTo: LightAutoModeDecider.Phase,
    private val autoLight: RadarLightController,
    private val linkLock: Any,
    private val v2Frames: MutableStateFlow<Int>,
    private val linkDown: Ref.BooleanRef,
    private val receipts: StreamReceipts,
) {

    suspend fun invoke() {
        // Sleeps for flipAt minus planAtMs, so 30000 and 10000 give 20000 ms; a zero or negative
        // gap does not wait.
        delay(flipAt!! - planAtMs)
        // Waits for setup to finish, so the light is never set before setup completes.
        setup.join()
        // Flip only while the radar link is up and the rider has not taken
        // manual control of the light.
        if (!controller.linkState.snapshot().radarGattActive || controller.radarLightUserOverride) return
        val mode = RadarLinkController.connectAndRunModeFor(controller, flipTo)
        // The flag is read on every call, so an override made during the set is still seen.
        val stop: () -> Boolean = { controller.radarLightUserOverride }
        // A null result ends the action with no report; otherwise both values of the pair go to
        // the report.
        val landed = RadarLinkController.connectAndRunSetLight(
            controller, linkLock, v2Frames, linkDown, autoLight, flipTo, mode, stop,
        ) ?: return
        RadarLinkController.connectAndRunReportFailedSet(
            v2Frames, controller, linkLock, receipts, linkDown, flipTo, mode,
            landed.first, landed.second, stop,
        )
    }
}
