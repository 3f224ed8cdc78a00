/*
 * Keeps the dashcam picker's Compose state fresh and renders its rows. pollDashcamPicker loops
 * without returning, rewriting the bonded-device list, the nearby-permission prompt flag and the
 * Bluetooth-off flag every two seconds. It must run in a coroutine that is cancelled when the
 * sheet goes away. dashcamPickerItems turns each candidate into a PickerRow and marks it selected
 * by MAC.
 */
package es.valbelor.bikeradar.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import es.valbelor.bikeradar.RadarSelection
import kotlinx.coroutines.delay

private suspend fun pollDashcamPicker(
    ctx: Context,
    batteryEntries: State<Map<String, *>>,
    devices: MutableState<List<DashcamCandidate>>,
    askForNearby: MutableState<Boolean>,
    bluetoothOff: MutableState<Boolean>,
) {
    while (true) {
        // The battery map is read again on every pass, so keys added while the sheet is open reach
        // listBonded on the next refresh.
        devices.value = listBonded(ctx, batteryEntries.value.keys)
        // Re-evaluated on every poll so permission and Bluetooth changes made
        // while the sheet is open show up.
        askForNearby.value = RadarSelection.nearbyDeniedHidesPairedList(ctx, devices.value)
        bluetoothOff.value = !bluetoothIsOn(ctx)
        // The loop only ends when the coroutine is cancelled, and delay is where that cancellation
        // takes effect.
        delay(2_000L)
    }
}

private fun LazyListScope.dashcamPickerItems(
    candidates: List<DashcamCandidate>,
    selectedMac: String?,
    onSelect: (String) -> Unit,
) {
    items(candidates) { d ->
        DashcamPickerItem(d, selectedMac, onSelect)
    }
}

@Composable
private fun DashcamPickerItem(
    item: DashcamCandidate,
    selectedMac: String?,
    onSelect: (String) -> Unit,
) {
    PickerRow(
        title    = item.name,
        mac      = item.mac,
        subtitle = null,
        selected = selectedMac.equals(item.mac, ignoreCase = true),
        onSelect = { onSelect(item.mac) },
    )
}
