package es.valbelor.bikeradar.ui

import es.valbelor.bikeradar.MissingPermission

/**
 * Every live-state input the main status card renders.
 */
data class MainStatusInputs(
    val pausedUntilEpochMs: Long,
    val hasBond: Boolean,
    val radarFresh: Boolean,
    val radarLimited: Boolean,
    val haErrorRecent: Boolean,
    val dashcamOwned: Boolean,
    val dashcamWarnWhenOff: Boolean,
    val dashcamFresh: Boolean,
    val dashcamDisplayName: String?,
    val serviceEnabled: Boolean,
    val bluetoothEnabled: Boolean,
    val rideEndOfferable: Boolean,
    val missingPermission: MissingPermission?,
    val walkAwayAlarmOn: Boolean,
    val radarLeftOnAlarmOn: Boolean,
    val radarConnecting: Boolean,
    val connectingAdviceDue: Boolean,
    val radarPickOffered: Boolean,
    /** Name of the radar that is pinned off, or null. */
    val pinnedOffRadarName: String?,
)
