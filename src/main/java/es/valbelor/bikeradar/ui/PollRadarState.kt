/*
 * Mirrors Bluetooth bonds, adapter state and the service permission into Compose state holders by
 * re-reading them in an endless loop. Each pass reads the bonded list once, and four of the values
 * come from that list, so they describe the same snapshot.
 */
package es.valbelor.bikeradar.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import es.valbelor.bikeradar.MissingPermission
import es.valbelor.bikeradar.Permissions
import es.valbelor.bikeradar.RadarSelection
import es.valbelor.bikeradar.data.Prefs
import kotlinx.coroutines.delay

/**
 * The main screen's passive live-state poll. Every 5 s it refreshes:
 * - the bonded devices,
 * - whether a linkable radar is bonded,
 * - whether the radar pick is offered,
 * - the name of a radar pinned off,
 * - the Bluetooth state,
 * - the missing service permission.
 *
 * The loop runs until its coroutine is cancelled.
 */
internal suspend fun pollRadarState(
    ctx: Context,
    prefs: Prefs,
    paired: MutableState<List<RadarSelection.BondedRadar>>,
    hasBond: MutableState<Boolean>,
    radarPickOffered: MutableState<Boolean>,
    pinnedOffRadarName: MutableState<String?>,
    btEnabled: MutableState<Boolean>,
    missingPermission: MutableState<MissingPermission?>,
) {
    while (true) {
        val list = RadarSelection.bondedDevices(ctx)
        paired.value = list
        hasBond.value = RadarSelection.hasLinkableRadar(list, prefs.radarMac)
        // Offered only when radarHatchDevices, given the dashcam MAC, returns at least one device.
        radarPickOffered.value = radarHatchDevices(list, prefs.dashcamMac).isNotEmpty()
        pinnedOffRadarName.value = RadarSelection.pinOffNamedRadars(list, prefs.radarMac)?.name
        btEnabled.value = bluetoothIsOn(ctx)
        missingPermission.value = Permissions.INSTANCE.missingForService(ctx)
        // Cancellation is observed at this delay, so the six values are rewritten about every 5 s
        // plus the time the reads take.
        delay(5000L)
    }
}
