/*
 * Refreshes three pieces of Settings screen state in an endless loop. Each pass checks whether the
 * stored radar address is selected, whether Bluetooth is on, and which permissions the service
 * still lacks. It writes the results into caller-owned MutableState objects, then waits before the
 * next pass. The function never returns on its own and stops only when the calling coroutine is
 * cancelled.
 */
package es.valbelor.bikeradar.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import es.valbelor.bikeradar.MissingPermission
import es.valbelor.bikeradar.Permissions
import es.valbelor.bikeradar.data.Prefs
import kotlinx.coroutines.delay

/**
 * Periodically updates Settings UI state by polling [radarIsSelected], [bluetoothIsOn], and
 * [Permissions.missingForService].
 *
 * Called inside [LaunchedEffect] from [SettingsScreenBody].
 *
 * @param ctx caller's context, used for permission and BT checks
 * @param prefs loaded Prefs instance, read for radarMac
 * @param radarSelected state to update with whether the OS has the pairing selected
 * @param btEnabled state to update with whether Bluetooth is on
 * @param missingPermission state to update with the permission group the service still lacks
 */
internal suspend fun pollSettingsState(
    ctx: Context,
    prefs: Prefs,
    radarSelected: MutableState<Boolean>,
    btEnabled: MutableState<Boolean>,
    missingPermission: MutableState<MissingPermission?>,
) {
    while (true) {
        radarSelected.value = radarIsSelected(ctx, prefs.radarMac)
        btEnabled.value     = bluetoothIsOn(ctx)
        missingPermission.value = Permissions.INSTANCE.missingForService(ctx)
        // Suspends rather than blocks, and this is where cancellation of the surrounding effect
        // ends the loop. A change made outside the app reaches the screen within about 5 s.
        delay(5_000)
    }
}
