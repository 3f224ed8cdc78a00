/*
 * Renders the radar settings screen and keeps its controls in step with Prefs. Each setting is
 * seeded once from Prefs into saveable local state and passed to SettingsRadarContent together
 * with callbacks. Sliders change only the local value while moving, and write to Prefs in a
 * separate commit callback. Toggles update the local value and Prefs together. A Prefs flow
 * snapshot supplies values that can change elsewhere, and two flags set from the content's
 * callbacks open an overlay side picker and an accessibility warning dialog.
 */
package es.valbelor.bikeradar.ui

import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarSelection
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.data.EBikeOwnership
import es.valbelor.bikeradar.data.HaCredentials
import es.valbelor.bikeradar.data.Prefs

/**
 * Must run inside a composition that provides LocalBrColors, because its current value is read as
 * soon as the function starts.
 */
@Composable
fun SettingsRadarBody(controller: NavController, prefs: Prefs) {
    val context = LocalContext.current
    val colors = LocalBrColors.current
    // The credentials object is created once per composition, but haConnected is worked out again
    // on every recomposition and needs both fields non-blank. A saved base URL with an empty token
    // still counts as not connected.
    val ha = remember {
        HaCredentials(context) }
    val haConnected = ha.baseUrl.isNotBlank() && ha.token.isNotBlank()
    // rememberSaveable reads each Prefs value only on the first composition. After that the local
    // copy survives configuration changes and does not follow later Prefs writes, except where an
    // effect below copies a value back.
    var alertVol by rememberSaveable { mutableIntStateOf(prefs.alertVolume) }
    var alertRangeRear by rememberSaveable { mutableIntStateOf(prefs.alertRangeRear) }
    var alertCutoffKmh by rememberSaveable { mutableFloatStateOf(prefs.alertCutoffKmh) }
    var alertRangeFront by rememberSaveable { mutableStateOf(prefs.alertRangeFront) }
    var alertDistanceM by rememberSaveable { mutableIntStateOf(prefs.alertDistanceM) }
    var minClosingSpeedKmh by rememberSaveable { mutableFloatStateOf(prefs.minClosingSpeedKmh) }
    var alertRepeatS by rememberSaveable { mutableIntStateOf(prefs.alertRepeatS) }
    var overlayLeft by rememberSaveable { mutableStateOf(prefs.overlayLeft) }
    var lowBatteryNotifyEnabled by rememberSaveable { mutableStateOf(prefs.lowBatteryNotifyEnabled) }
    // Nullable: null means the user has never toggled speed alerts, so the default below is used.
    var speedAlerts by rememberSaveable { mutableStateOf(prefs.speedAlerts) }
    // The live radar source feeds the speed-alert default, so that default can flip while the
    // screen is open if a different radar connects.
    val radarLive by RadarStateBus.state.collectAsState()
    // Bonded devices are read once and remembered, so pairing changes made while this screen is
    // open are not seen here.
    val bondedRadars = remember { RadarSelection.bondedDevices(context) }
    var sideOpen by rememberSaveable { mutableStateOf(false) }
    var haPublish by rememberSaveable { mutableStateOf(prefs.haPublish) }
    var walkAwayEnabled by rememberSaveable { mutableStateOf(prefs.walkAwayEnabled) }
    var walkAwayEveryPass by rememberSaveable { mutableStateOf(prefs.walkAwayEveryPass) }
    var walkAwayDelayS by rememberSaveable { mutableIntStateOf(prefs.walkAwayDelayS) }
    var guardianDropSync by rememberSaveable { mutableStateOf(prefs.guardianDropSync) }
    var autoStart by rememberSaveable { mutableStateOf(prefs.autoStart) }
    var overlayScale by rememberSaveable { mutableFloatStateOf(prefs.overlayScale) }
    var overlayAlpha by rememberSaveable { mutableIntStateOf(prefs.overlayAlpha) }
    var overlayOffsetX by rememberSaveable { mutableIntStateOf(prefs.overlayOffsetX) }
    var overlayOffsetY by rememberSaveable { mutableIntStateOf(prefs.overlayOffsetY) }
    var overlayTimeoutS by rememberSaveable { mutableIntStateOf(prefs.overlayTimeoutS) }
    var ebikeAssistAlerts by rememberSaveable { mutableStateOf(prefs.ebikeAssistAlerts) }
    var ebikeBatteryAlerts by rememberSaveable { mutableStateOf(prefs.ebikeBatteryAlerts) }
    var keepScreenOn by rememberSaveable { mutableStateOf(prefs.keepScreenOn) }

    val canDnd = rememberWalkAwayCanBypassDnd()
    // Starting from snapshot() gives the first frame real values before the flow emits anything.
    val prefsSnap by prefs.flow.collectAsState(prefs.snapshot())
    // Only alert volume is copied back from the flow. If that pref changes from another writer,
    // the slider jumps to the new value. Every other local copy keeps what it was first seeded
    // with.
    LaunchedEffect(prefsSnap.alertVolume) {
        alertVol = prefsSnap.alertVolume
    }
    var focusWarnOpen by rememberSaveable { mutableStateOf(false) }

    // A saved choice wins; otherwise speed alerts default on unless the radar only reports distance.
    val speedAlertsOn = speedAlerts ?: !RadarSelection.reportsDistanceOnly(
        radarLive.source, prefs.rangeOnlyRadarMac, prefsSnap.radarMac, bondedRadars
    )

    // Arguments are positional, so their order must match SettingsRadarContent's parameter list
    // exactly. Sliders pass value, onChange and onCommit. Toggles pass value and one callback that
    // writes both state and Prefs. The overlay side passes only an opener, because the picker
    // below does the writing.
    SettingsRadarContent(
        controller, haConnected, prefsSnap.serviceEnabled,
        alertVol, { alertVol = it }, { prefs.alertVolume = alertVol },
        alertRangeRear, { alertRangeRear = it }, { prefs.alertRangeRear = alertRangeRear },
        alertCutoffKmh, { alertCutoffKmh = it }, { prefs.alertCutoffKmh = alertCutoffKmh },
        alertRangeFront, { alertRangeFront = it }, { prefs.alertRangeFront = alertRangeFront },
        alertDistanceM, { alertDistanceM = it }, { prefs.alertDistanceM = alertDistanceM },
        minClosingSpeedKmh, { minClosingSpeedKmh = it }, { prefs.minClosingSpeedKmh = minClosingSpeedKmh },
        alertRepeatS, { alertRepeatS = it }, { prefs.alertRepeatS = alertRepeatS },
        speedAlertsOn, { on -> speedAlerts = on; prefs.speedAlerts = on },
        overlayLeft, { sideOpen = true },
        lowBatteryNotifyEnabled, { on -> lowBatteryNotifyEnabled = on; prefs.lowBatteryNotifyEnabled = on },
        haPublish, { on -> haPublish = on; prefs.haPublish = on },
        walkAwayEnabled, { on -> walkAwayEnabled = on; prefs.walkAwayEnabled = on },
        walkAwayEveryPass, { on -> walkAwayEveryPass = on; prefs.walkAwayEveryPass = on },
        walkAwayDelayS, { walkAwayDelayS = it }, { prefs.walkAwayDelayS = walkAwayDelayS },
        guardianDropSync, { on -> guardianDropSync = on; prefs.guardianDropSync = on },
        autoStart, { on -> autoStart = on; prefs.autoStart = on },
        overlayScale, { overlayScale = it }, { prefs.overlayScale = overlayScale },
        overlayAlpha, { overlayAlpha = it }, { prefs.overlayAlpha = overlayAlpha },
        overlayOffsetX, { overlayOffsetX = it }, { prefs.overlayOffsetX = overlayOffsetX },
        overlayOffsetY, { overlayOffsetY = it }, { prefs.overlayOffsetY = overlayOffsetY },
        overlayTimeoutS, { overlayTimeoutS = it }, { prefs.overlayTimeoutS = overlayTimeoutS },
        prefsSnap.eBikeOwnership != EBikeOwnership.NO,
        ebikeBatteryAlerts, { on -> ebikeBatteryAlerts = on; prefs.ebikeBatteryAlerts = on },
        ebikeAssistAlerts, { on -> ebikeAssistAlerts = on; prefs.ebikeAssistAlerts = on },
        keepScreenOn, { on -> keepScreenOn = on; prefs.keepScreenOn = on },
        canDnd,
        { context.startActivity(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)) },
        { focusWarnOpen = true },
    )

    // Picking a side stores it locally and in Prefs and then closes the picker. Dismissing only
    // closes it, and the saved side is left unchanged.
    if (sideOpen) {
        OverlaySidePicker(
            overlayLeft,
            { left ->
                overlayLeft = left
                prefs.overlayLeft = left
                sideOpen = false
            },
            { sideOpen = false }
        )
    }

    if (focusWarnOpen) {
        // Because this is remembered inside the conditional, a new requester is created each time
        // the dialog opens, and the focus effect runs again.
        val cancelFocus = remember { FocusRequester() }
        // Put focus on the cancel button as the dialog appears.
        LaunchedEffect(Unit) { cancelFocus.requestFocus() }
        // Confirming closes the dialog first and then opens the system accessibility settings.
        // Dismissing or cancelling only clears the flag.
        AlertDialog(
            onDismissRequest = { focusWarnOpen = false },
            confirmButton = {
                Button(onClick = {
                    focusWarnOpen = false
                    context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) }) { Text(stringResource(R.string.g8), color = colors.text) }
            },
            dismissButton = {
                TextButton(onClick = { focusWarnOpen = false }, modifier = Modifier.focusRequester(cancelFocus)) {
                    // Uses the platform's own cancel label, not an app string resource.
                    Text(stringResource(android.R.string.cancel))
                }
            },
            title = { Text(stringResource(R.string.g123)) },
            text = { Text(stringResource(R.string.g4, stringResource(R.string.g123))) },
        )
    }
}
