/*
 * Keeps the radar link's book-keeping as one RadarLinkState, replaced whole on each link fact so
 * readers on any thread see a consistent snapshot. The radar session reports its link opening,
 * streaming and closing; the dashcam side reports its link facts through DashcamLinkGateway.
 */
package es.valbelor.bikeradar

import java.util.concurrent.atomic.AtomicReference

class RadarLinkCoordinator(
    private val clock: () -> Long = System::currentTimeMillis,
) : RadarLinkStateGateway, DashcamLinkGateway {

    private val state = AtomicReference(RadarLinkState())

    private fun update(change: (RadarLinkState) -> RadarLinkState): RadarLinkState = state.getAndUpdate(change)

    override fun snapshot(): RadarLinkState = state.get()

    /** The GATT link is open and its notifications are being enabled; streaming comes later. */
    override fun markLinkOpen(mac: String) {
        val now = clock()
        update { it.copy(radarGattActive = true, connectingSinceMs = it.connectingSinceMs ?: now) }
    }

    /** The radar streams. True when it comes back after having been off. */
    override fun markConnected(): Boolean {
        val now = clock()
        return update {
            it.copy(radarConnectStartMs = now, lastRadarUpMs = now, connectingSinceMs = null, radarOffSinceMs = null)
        }.radarOffSinceMs != null
    }

    /** The link closed; streaming time is added to the session, and the radar counts as off once it had streamed. */
    override fun markDisconnected(loss: LinkLoss?) {
        val now = clock()
        update {
            val start = it.radarConnectStartMs
            it.copy(
                radarGattActive = false,
                radarLinkClosedAtMs = now,
                connectingSinceMs = null,
                radarConnectStartMs = null,
                sessionRadarConnectedMs = it.sessionRadarConnectedMs + (start?.let { s -> now - s } ?: 0L),
                lastRadarUpMs = if (start != null) now else it.lastRadarUpMs,
                radarOffSinceMs = it.radarOffSinceMs ?: now.takeIf { start != null },
            )
        }
    }

    override fun markDashcamHeard(mac: String) {
        update { it.copy(dashcamLinkMac = mac, dashcamSwitchedOffMac = null, dashcamLinkEndedAtMs = null) }
    }

    override fun markDashcamLinkDown() {
        val now = clock()
        update { it.copy(dashcamLinkEndedAtMs = now) }
    }

    override fun markDashcamLinkGone() {
        val now = clock()
        update { it.copy(dashcamLinkMac = null, dashcamLinkEndedAtMs = it.dashcamLinkEndedAtMs ?: now) }
    }

    override fun markDashcamSwitchedOff(mac: String) {
        update { it.copy(dashcamSwitchedOffMac = mac) }
    }

    /** The dashcam answered again, so it is no longer switched off. */
    fun onDashcamAnswered() {
        update { it.copy(dashcamSwitchedOffMac = null) }
    }

    companion object {
        private const val MIN_NO_RADAR_GRACE_SEC = 30

        /** Seconds without a radar before the no-radar warning: the timeout, never under 30. */
        fun noRadarGraceSec(timeoutSec: Int): Int = timeoutSec.coerceAtLeast(MIN_NO_RADAR_GRACE_SEC)
    }
}
