/*
 * The V2 watchdog's rule: a stream is stale once it has been silent for longer than the limit.
 */
package es.valbelor.bikeradar

object V2WatchdogDecider {
    fun isStale(nowMs: Long, lastFrameMs: Long, limitMs: Long): Boolean = nowMs - lastFrameMs > limitMs
}
