/*
 * The app's main screen. Until first run is complete it lists the requests of
 * PermissionSpecs.PERMISSIONS, each with its grant state and a button that asks for it, and a
 * button that finishes first run: it marks it complete, pins the active radar unless setup must
 * offer a pick, enables the service and starts it through ServiceAutoStart. After that it shows
 * the status card that MainStatusDeriver derives from the live inputs: the pollRadarState poll,
 * the status clock, the radar stream, the running link's state, the HA health and prefs. The
 * service-off card starts the service again. While a pick is due, the bonded devices to pick the
 * radar from follow the card. Two buttons lead to the radar and the Home Assistant settings.
 */
package es.valbelor.bikeradar.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateFormat
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import es.valbelor.bikeradar.BikeRadarService
import es.valbelor.bikeradar.DataSource
import es.valbelor.bikeradar.HaHealth
import es.valbelor.bikeradar.HaHealthBus
import es.valbelor.bikeradar.MissingPermission
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarLinkStatus
import es.valbelor.bikeradar.RadarSelection
import es.valbelor.bikeradar.RadarStateBus
import es.valbelor.bikeradar.ServiceAutoStart
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.radarStreamIsLive
import java.util.Date

@Composable
fun MainScreen(controller: NavController, prefs: Prefs) {
    val colors = LocalBrColors.current
    var setUp by remember { mutableStateOf(prefs.firstRunComplete) }
    Column(
        Modifier.fillMaxSize().background(colors.bg).systemBarsPadding().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        if (setUp) StatusCard(prefs) else PermissionList(prefs) { setUp = true }
        BrOutlinedButton(stringResource(R.string.settings_radar_header), { controller.navigate("settings/radar") })
        BrOutlinedButton(stringResource(R.string.settings_ha_header), { controller.navigate("settings/ha") })
    }
}

@Composable
private fun PermissionList(prefs: Prefs, onFinished: () -> Unit) {
    val context = LocalContext.current
    val colors = LocalBrColors.current
    // Bumped after each request and on every resume (the overlay grant comes back from the system
    // settings), so that the grant states are read again.
    var reads by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        reads++
        onPauseOrDispose { }
    }
    val request = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { reads++ }
    H1(stringResource(R.string.main_permissions_title))
    PermissionSpecs.PERMISSIONS.forEach { spec ->
        val granted = remember(reads) { PermissionSpecs.isSpecGranted(context, spec) }
        NestedCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(spec.titleRes), color = colors.fg, fontSize = 16.sp, modifier = Modifier.weight(1f))
                spec.markRes?.let { BrChip(stringResource(it), if (spec.required) colors.danger else colors.fgMuted) }
            }
            Text(stringResource(spec.rationaleRes), color = colors.fgMuted, fontSize = 14.sp)
            if (granted) {
                BrChip(stringResource(R.string.main_permission_granted), colors.safe)
            } else {
                BrOutlinedButton(stringResource(R.string.main_permission_request), {
                    // The overlay entry has no runtime permission: its grant is a system settings page.
                    if (spec.permissions.isEmpty()) {
                        context.startActivity(
                            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.packageName)),
                        )
                    } else {
                        request.launch(spec.permissions.toTypedArray())
                    }
                })
            }
        }
    }
    FooterCta(stringResource(R.string.main_finish_setup), enabled = true) {
        prefs.firstRunComplete = true
        // Setup takes the active radar unless it must offer a pick, which the main screen lists.
        val bonded = RadarSelection.bondedDevices(context)
        if (!RadarSelection.setupOffersPick(bonded, prefs.radarMac)) {
            RadarSelection.activeRadar(bonded, prefs.radarMac)?.let { RadarSelection.pin(prefs, it) }
        }
        prefs.setServiceEnabled(true)
        ServiceAutoStart.INSTANCE.startIfAllowed(context, prefs)
        onFinished()
    }
}

@Composable
private fun StatusCard(prefs: Prefs) {
    val context = LocalContext.current
    val colors = LocalBrColors.current
    val paired = remember { mutableStateOf(emptyList<RadarSelection.BondedRadar>()) }
    val hasBond = remember { mutableStateOf(false) }
    val radarPickOffered = remember { mutableStateOf(false) }
    val pinnedOffRadarName = remember { mutableStateOf<String?>(null) }
    val btEnabled = remember { mutableStateOf(true) }
    val missingPermission = remember { mutableStateOf<MissingPermission?>(null) }
    LaunchedEffect(Unit) {
        pollRadarState(context, prefs, paired, hasBond, radarPickOffered, pinnedOffRadarName, btEnabled, missingPermission)
    }
    val now = rememberStatusClock()
    val snap by prefs.flow.collectAsState(prefs.snapshot())
    val radar by RadarStateBus.state.collectAsState()
    val ha by HaHealthBus.health.collectAsState()
    // The running link's book-keeping, read at each tick; no link is neither connecting nor a ride.
    val link = BikeRadarService.runningLink?.linkState?.snapshot()
    val inputs = MainStatusInputs(
        pausedUntilEpochMs = snap.pausedUntilEpochMs,
        hasBond = hasBond.value,
        radarFresh = radarStreamIsLive(radar, now),
        // The V1 stream reports distance only.
        radarLimited = radar.source == DataSource.V1,
        haErrorRecent = ha is HaHealth.Error,
        dashcamOwned = prefs.dashcamMac != null,
        dashcamWarnWhenOff = false,
        dashcamFresh = false,
        dashcamDisplayName = null,
        serviceEnabled = snap.serviceEnabled,
        bluetoothEnabled = btEnabled.value,
        rideEndOfferable = link != null &&
            RadarLinkStatus.INSTANCE.canEndRide(link, now, prefs.radarLongOfflineThresholdMinutes * 60_000L),
        missingPermission = missingPermission.value,
        walkAwayAlarmOn = prefs.walkAwayEnabled,
        radarLeftOnAlarmOn = prefs.radarLeftOnAlarmEnabled,
        radarConnecting = link != null && RadarLinkStatus.INSTANCE.isConnecting(link, now),
        connectingAdviceDue = false,
        radarPickOffered = radarPickOffered.value,
        pinnedOffRadarName = pinnedOffRadarName.value,
    )
    val card = MainStatusDeriver.INSTANCE.derive(inputs, now) { DateFormat.getTimeFormat(context).format(Date(it)) }
    val tint = when (card.tone) {
        MainStatusTone.Neutral -> colors.fgMuted
        MainStatusTone.Error -> colors.danger
        MainStatusTone.Info -> colors.brand
        MainStatusTone.Warn -> colors.caution
        MainStatusTone.Good -> colors.safe
    }
    NestedCard {
        // The service-off card starts the service the way finishing first run does.
        Column(
            Modifier.fillMaxWidth().clickable(enabled = !snap.serviceEnabled) {
                prefs.setServiceEnabled(true)
                ServiceAutoStart.INSTANCE.startIfAllowed(context, prefs)
            },
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            HeroIcon(card.icon.vector, tint, 48.dp)
            H1(stringResource(card.titleRes, *card.titleArgs.orEmpty().toTypedArray()))
            card.subRes?.let {
                Text(stringResource(it, *card.subArgs.orEmpty().toTypedArray()), color = colors.fgMuted, fontSize = 15.sp)
            }
        }
    }
    // The radars first, then the devices no radar name marks; a tap pins one, and the running
    // service follows the pin.
    val bonded = paired.value
    val pickable = RadarSelection.choosableRadars(bonded) + radarHatchDevices(bonded, prefs.dashcamMac)
    val pickDue = RadarSelection.setupOffersPick(bonded, snap.radarMac) ||
        RadarSelection.shouldOfferChooser(bonded, snap.radarMac) || radarPickOffered.value
    if (pickDue && pickable.isNotEmpty()) {
        NestedCard {
            Text(stringResource(R.string.main_radar_pick_title), color = colors.fgMuted, fontSize = 15.sp)
            pickable.forEach { device ->
                PickerRow(device.name, device.mac, null, device.mac.equals(snap.radarMac, ignoreCase = true)) {
                    RadarSelection.pin(prefs, device)
                }
            }
        }
    }
}
