package es.valbelor.bikeradar

/**
 * Immutable snapshot of the coordinator's radar link book-keeping.
 */
data class RadarLinkState(
    /** Radar GATT notifications are active. */
    val radarGattActive: Boolean = false,
    /** Epoch ms the Radar link last closed, or null. */
    val radarLinkClosedAtMs: Long? = null,
    /** Epoch ms since the Radar has been connecting, or null. */
    val connectingSinceMs: Long? = null,
    /** Epoch ms since the Radar has been off, or null. */
    val radarOffSinceMs: Long? = null,
    /** Epoch ms a Radar connect started; non-null while the radar is streaming. */
    val radarConnectStartMs: Long? = null,
    /** Accumulated Radar-link milliseconds for the session. */
    val sessionRadarConnectedMs: Long = 0L,
    /** Epoch ms the Radar was last seen up, or null. */
    val lastRadarUpMs: Long? = null,
    /** Walk-away alarm is armed. */
    val walkAwayArmed: Boolean = false,
    /** Walk-away alarm was dismissed. */
    val walkAwayDismissed: Boolean = false,
    /** Epoch ms of the last walk-away fire, or null. */
    val lastWalkAwayFireMs: Long? = null,
    /** The rider ended the ride. */
    val rideEndedByRider: Boolean = false,
    /** When the rider ended the ride, or null. */
    val rideEndedAtMs: Long? = null,
    /** The bike is locked. */
    val bikeLocked: Boolean = false,
    /** A new ride was detected at connect. */
    val newRideAtConnect: Boolean = false,
    /** The radar-left-on check qualified. */
    val radarLeftOnQualified: Boolean = false,
    /** The radar-left-on check saw both devices left. */
    val radarLeftOnBothLeft: Boolean = false,
    /** The radar-left-on warning has fired. */
    val radarLeftOnFired: Boolean = false,
    /** Which kind owns the walk-away alarm currently in progress, or null when none. */
    val walkAwayAlarmOwner: WalkAwayAlarmKind? = null,
    /** The Bluetooth adapter went off within the current episode. */
    val adapterOffInEpisode: Boolean = false,
    /** Address of the dashcam that was switched off, or null. */
    val dashcamSwitchedOffMac: String? = null,
    /** Address of the dashcam the current link belongs to, or null. */
    val dashcamLinkMac: String? = null,
    /** Epoch ms the dashcam link ended, or null. */
    val dashcamLinkEndedAtMs: Long? = null,
) {
    /** True while a Radar connect start is recorded. */
    val radarStreaming: Boolean get() = radarConnectStartMs != null

    /** Parked: the bike is locked or the rider ended the ride. */
    val parked: Boolean get() = bikeLocked || rideEndedByRider
}
