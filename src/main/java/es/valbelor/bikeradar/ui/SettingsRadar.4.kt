/*
 * Builds pieces of the radar settings screen and the helpers they rely on. Buttons that stop
 * scanning or clear the radar body state, a picker for overlay side, a label for overlay dimming,
 * toggle rows and an alert-sounds row all take state and callbacks from their caller and hold none
 * of their own. Slider callbacks turn raw Float positions into values, either a truncated Int or
 * an entry of the closing-speed ceiling list. The DND bypass flag is read from the notification
 * channel again on every resume.
 */
package es.valbelor.bikeradar.ui

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.focusable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.TurnSlightRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope
import androidx.navigation.NavController
import es.valbelor.bikeradar.BikeRadarService
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.data.Prefs
import kotlin.math.abs
import kotlin.math.roundToInt

// Options for the closing-speed ceiling slider; the trailing null means no cap.
private val closingCeilingStops: List<Int?> = (35..50 step 5).toList() + null

/**
 * "Stop scanning" action: turns the service off, clears any pause and
 * stops [BikeRadarService], then resets [overlayShowing].
 */
@Composable
private fun StopScanningButton(
    prefs: Prefs,
    context: Context,
    overlayShowing: MutableState<Boolean>,
    colors: BrColors,
) {
    // The order of steps is: set the service-enabled pref to false, write 0L to clear any pause
    // timestamp, stop the service, then pass false to setRadarBodyState.
    TextButton(
        onClick = {
            prefs.setServiceEnabled(false)
            prefs.setPausedUntilEpochMs(0L)
            context.stopService(Intent(context, BikeRadarService::class.java))
            setRadarBodyState(overlayShowing,false)
        },
    ) {
        Text(
            text = stringResource(R.string.settings_radar_stop_scanning),
            color = colors.danger,
        )
    }
}

/**
 * Clicking passes false to setRadarBodyState. Through the caller's FocusRequester, the caller can
 * move focus to this button in code.
 */
@Composable
private fun FocusStopButton(overlayShowing: MutableState<Boolean>, requester: FocusRequester) {
    TextButton(
        onClick = { setRadarBodyState(overlayShowing,false) },
        modifier = Modifier
            .focusRequester(requester)
            .focusable(),
    ) {
        Icon(
            imageVector = Icons.Default.Bolt,
            contentDescription = stringResource(R.string.cd_monitoring_off),
        )
    }
}

/**
 * Returns false when the NotificationManager is missing or no channel has this id, because a null
 * channel makes the `== true` check false.
 */
private fun readWalkAwayCanBypassDnd(context: Context): Boolean {
    val nm = context.getSystemService(NotificationManager::class.java) ?: return false
    return nm.getNotificationChannel("bike_radar_walkaway_v3")?.canBypassDnd() == true
}

/**
 * Runs on every resume, so a DND change made in system settings while the screen was paused shows
 * up when the user returns. The pause/dispose cleanup does nothing.
 */
private fun LifecycleResumePauseEffectScope.walkAwayCanBypassDndEffect(
    context: Context,
    canBypassDnd: MutableState<Boolean>,
): LifecyclePauseOrDisposeEffectResult {
    setWalkAwayCanBypassDnd(canBypassDnd,readWalkAwayCanBypassDnd(context))
    return onPauseOrDispose { }
}

@Composable
private fun overlaySideLabel(isLeft: Boolean): String =
    stringResource(
        if (isLeft) R.string.settings_radar_overlay_side_left
        else R.string.settings_radar_overlay_side_right
    )

/**
 * Only two options exist: true shows the left label and false shows the right label.
 */
@Composable
fun OverlaySidePicker(
    current: Boolean,
    onSelect: (Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    RadioPickerDialog(
        title = stringResource(R.string.settings_radar_overlay_side_title),
        options = listOf(true, false),
        current = current,
        onSelect = onSelect,
        onDismiss = onDismiss,
        labelOf = { overlaySideLabel(it) },
    )
}

/**
 * Coarse bucket label for the dim slider, with boundaries at 0.6, 0.78
 * and 0.95.
 */
fun overlayDimLabel(context: Context, value: Float): String = when {
    // Checks run from the highest threshold down, so the first match wins. For example, 0.95 gives
    // off, 0.8 gives light, 0.7 gives medium and 0.59 gives strong.
    value >= 0.95f -> context.getString(R.string.settings_radar_overlay_dim_off)
    value >= 0.78f -> context.getString(R.string.settings_radar_overlay_dim_light)
    value >= 0.60f -> context.getString(R.string.settings_radar_overlay_dim_medium)
    else          -> context.getString(R.string.settings_radar_overlay_dim_strong)
}

/**
 * Index of the closing-speed ceiling option closest to [value]. Maps `null`
 * (no cap) to the last slider tick.
 */
private fun closingCeilingStopIndex(value: Int?): Int {
    // A null value maps to index 4, the null entry at the end of the list.
    if (value == null) return closingCeilingStops.lastIndex
    // Picks the stop with the smallest absolute distance. For example, 42 is 7, 2, 3 and 8 away
    // from 35, 40, 45 and 50, so the result is index 1 (40). The stops are 5 apart, so an Int
    // value never ties.
    return closingCeilingStops.indices.minBy { i ->
        val stop = closingCeilingStops[i]
        // Giving the null stop Int.MAX_VALUE means a non-null value is never matched to "no cap".
        if (stop == null) Int.MAX_VALUE else abs(stop - value)
    }
}

private fun popBackOnClick(controller: NavController) {
    controller.popBackStack()
    return
}

/**
 * toInt truncates toward zero, so a slider at 3.9 reports 3.
 */
private fun sliderToInt(onChange: (Int) -> Unit, f: Float) {
    onChange(f.toInt())
    return
}

private fun sliderToCeilingStop(onChange: (Int?) -> Unit, f: Float) {
    // The slider position must round to 0..4. For example, 3.6 rounds to 4, which selects null (no
    // cap), and 1.4 rounds to 1, which selects 40.
    onChange(closingCeilingStops[f.roundToInt()])
    return
}

/**
 * Each row shows the checked state passed in by the caller and reports changes through the
 * callback. Nothing here changes the state directly.
 */
@Composable
private fun SettingsRadarToggles(
    colors: BrColors,
    urgentLowSpeedAlert: Boolean,
    onUrgentChange: (Boolean) -> Unit,
    turnCardOnPanelTap: Boolean,
    onTurnChange: (Boolean) -> Unit,
) {
    SettingsToggleRow(
        title = stringResource(R.string.settings_radar_urgent_low_speed_title),
        subtitle = stringResource(R.string.settings_radar_urgent_low_speed_subtitle),
        checked = urgentLowSpeedAlert,
        onChange = onUrgentChange,
        icon = Icons.Default.NotificationsActive,
        iconTint = colors.danger,
    )
    SettingsToggleRow(
        title = stringResource(R.string.settings_radar_turn_title),
        subtitle = stringResource(R.string.settings_radar_turn_subtitle),
        checked = turnCardOnPanelTap,
        onChange = onTurnChange,
        icon = Icons.Default.TurnSlightRight,
        iconTint = colors.brand,
    )
}

@Composable
private fun AlertSoundsRow(colors: BrColors, navController: NavController) {
    // The click is handed to alertSoundsClick along with the NavController.
    SettingsRow(
        icon = Icons.AutoMirrored.Filled.VolumeUp,
        iconTint = colors.brand,
        title = stringResource(R.string.alert_sounds_title),
        subtitle = stringResource(R.string.alert_sounds_row_subtitle),
        onClick = { alertSoundsClick(navController) },
        showDivider = true,
    )
}
