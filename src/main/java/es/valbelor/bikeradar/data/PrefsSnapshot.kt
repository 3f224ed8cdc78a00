/*
 * One consistent reading of the settings that the service's collectors and the screens follow
 * through Prefs.flow. radarMac is empty while no radar is pinned.
 */
package es.valbelor.bikeradar.data

data class PrefsSnapshot(
    val alertVolume: Int,
    val eBikeDataEnabled: Boolean,
    val overlayOnLeft: Boolean,
    val overlayNarrow: Boolean,
    val pausedUntilEpochMs: Long,
    val radarMac: String,
    val serviceEnabled: Boolean,
    val eBikeOwnership: EBikeOwnership,
    val urgentUnconfidentWaitEnabled: Boolean,
    val precogEnabled: Boolean,
    val radarDropTrackFallbackEnabled: Boolean,
)
