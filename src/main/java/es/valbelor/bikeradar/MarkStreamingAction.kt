/*
 * Wraps the controller's markStreaming step as a no-argument Boolean function, holding the lock
 * and both shared flags it needs.
 */
package es.valbelor.bikeradar

import kotlin.jvm.internal.Ref

// Marks the link as streaming once V2 frames arrive.
class MarkStreamingAction(
    private val linkLock: Any,
    private val controller: RadarLinkController,
    private val linkDown: Ref.BooleanRef,
    private val streamed: Ref.BooleanRef,
) : Function0<Boolean> {

    /**
     * Returns the controller's result unchanged; both flags are shared mutable refs, so writes
     * reach their other holders.
     */
    override fun invoke(): Boolean =
        RadarLinkController.connectAndRunMarkStreaming(linkLock, controller, linkDown, streamed)
}
