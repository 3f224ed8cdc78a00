/*
 * Stores every argument needed to run the controller's failed-set report later as a single suspend
 * call.
 */
package es.valbelor.bikeradar

import kotlinx.coroutines.flow.MutableStateFlow
import kotlin.jvm.internal.Ref

class ReportFailedSetAction(
    private val initial: LightAutoModeDecider.Phase,
    private val mode: RadarLightMode,
    private val frames: Int,
    private val landed: Int,
    private val stop: () -> Boolean,
    private val v2Frames: MutableStateFlow<Int>,
    private val controller: RadarLinkController,
    private val linkLock: Any,
    private val receipts: StreamReceipts,
    private val linkDown: Ref.BooleanRef,
) {

    suspend fun invoke() {
        // initial goes where the flip path passes its target phase, and frames and landed go where
        // it passes the pair from setLight.
        RadarLinkController.connectAndRunReportFailedSet(
            v2Frames, controller, linkLock, receipts, linkDown, initial, mode, frames, landed, stop,
        )
    }
}
