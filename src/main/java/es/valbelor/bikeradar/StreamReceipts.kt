/*
 * What one radar link received and how it ends: the time of the last notification, and whether
 * the app itself is closing the link (so a write lost in that close is not the light's fault).
 */
package es.valbelor.bikeradar

class StreamReceipts {
    @Volatile
    private var lastMs: Long? = null

    @Volatile
    var endedByApp = false
        private set

    fun received(nowMs: Long) {
        lastMs = nowMs
    }

    /** How long ago the last notification came, for the journal. */
    fun receivedAgo(nowMs: Long): String = lastMs?.let { "${nowMs - it}ms ago" } ?: "never"

    fun endingByApp() {
        endedByApp = true
    }
}
