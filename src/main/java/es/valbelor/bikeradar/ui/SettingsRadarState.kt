/*
 * Renders the radar part of the settings screen: a status row that switches layout on the scanning
 * flag, and an entry composable that draws SettingsRadarBody inside UiTheme. The stop action comes
 * from the caller as a callback, so the row keeps no state of its own.
 */
package es.valbelor.bikeradar.ui

import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavController
import es.valbelor.bikeradar.R
import es.valbelor.bikeradar.RadarState
import es.valbelor.bikeradar.data.Prefs
import es.valbelor.bikeradar.data.PrefsSnapshot

// Radar status row: the stop-scanning button while scanning, otherwise the
// scanning-stopped row.
@Composable
internal fun RadarStatusRow(scanning: Boolean, colors: BrColors, onStop: () -> Unit) {
    // Only one of the two layouts is emitted; when scanning flips, recomposition swaps to the
    // other branch.
    if (scanning) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Tapping only calls onStop; whether scanning really stops and this row switches is up
            // to the caller.
            BrOutlinedButton(
                stringResource(R.string.settings_radar_stop_scanning),
                onClick = onStop,
                tint = colors.danger,
                icon = Icons.Default.PowerSettingsNew,
            )
            Text(
                stringResource(R.string.settings_radar_stop_scanning_helper),
                color = colors.fgDim,
                fontSize = 12.sp,
            )
        }
    } else {
        Box(
            modifier = Modifier.semantics(mergeDescendants = true) {
                // Merging descendants and marking the row disabled makes accessibility services
                // announce it as one non-actionable item, matching the no-op click below.
                disabled()
            },
        ) {
            // The empty lambda passes SettingsRow a click handler that does nothing.
            SettingsRow(
                Icons.Default.PowerOff,
                colors.fgMuted,
                stringResource(R.string.settings_radar_scanning_stopped_title),
                stringResource(R.string.settings_radar_scanning_stopped_subtitle),
                {},
                showChevron = false,
            )
        }
    }
}

@Composable
fun SettingsRadar(controller: NavController, prefs: Prefs) {
    // Entry point that takes the navigation controller and prefs and hands both straight to the
    // body.
    UiTheme { SettingsRadarBody(controller, prefs) }
}


/*
 * Supplies building blocks for the radar settings screen: a composable that tracks whether the app
 * holds Do Not Disturb policy access, plain functions that create Compose state holders from
 * Prefs, read them and write them, and a stateless column of three sliders. Values start in Prefs,
 * are copied into holders by the seeding functions, and are read during composition through the
 * reader functions. User edits come back through slider callbacks and the writer functions, which
 * only change the in-memory holder. Nothing here writes to Prefs, so saving edits and converting
 * slider Floats back to stored types is left to the caller.
 */

// Whether the app may bypass Do Not Disturb; re-read every time the screen resumes
// so a round-trip through the system settings is picked up.
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
@Composable
internal fun rememberWalkAwayCanBypassDnd(): Boolean {
    // Below API 23 (M) this returns true without asking NotificationManager.
    // isNotificationPolicyAccessGranted only exists from API 23, so the left-to-right
    // short-circuit of || keeps older devices from ever calling it.
    fun read(context: Context): Boolean =
        Build.VERSION.SDK_INT <
            Build.VERSION_CODES.M ||
            context.getSystemService(NotificationManager::class.java)?.isNotificationPolicyAccessGranted == true

    // The context is taken once from LocalContext and used both for the initial seed and for every
    // re-read on resume.
    val context = LocalContext.current
    // Seeding with read(context) gives a correct value on the very first composition, before any
    // resume callback fires. remember keeps this state across recompositions, so after the first
    // composition it changes only through the effect below.
    var granted by remember { mutableStateOf(read(context)) }
    // The Unit key keeps recomposition from restarting the effect, while its body still runs on
    // every ON_RESUME of the current lifecycle owner. For example, if the user leaves for the
    // system access screen, grants access and comes back, granted flips from false to true and
    // readers recompose.
    LifecycleResumeEffect(Unit) {
        granted = read(context)
        // LifecycleResumeEffect requires its block to end with onPauseOrDispose. There is nothing
        // to undo on pause or disposal, so the block is empty.
        onPauseOrDispose { }
    }
    // Returning the delegated value reads the state here, so the composable that calls this
    // function recomposes whenever a resume changes it.
    return granted
}

// State readers used by the settings body.
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readVisualMaxDistance(state: MutableIntState): Int = state.intValue
/**
 * Each reader only returns the current value. Calling it from composition still counts as a
 * snapshot read, so the calling scope recomposes when that state changes. The intValue and
 * floatValue forms read MutableIntState and MutableFloatState without boxing.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readAlertVolume(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readOverlayHeight(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readBatteryLowThreshold(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readAlertMaxDistance(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readClosePassRiderSpeedFloor(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readClosePassClosingSpeedFloor(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readRadarLongOfflineThreshold(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readRadarLongOfflineCap(state: MutableIntState): Int = state.intValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readOverlayOpacity(state: MutableFloatState): Float = state.floatValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readClosePassEmitMinRange(state: MutableFloatState): Float = state.floatValue
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readUrgentPassClearance(state: MutableFloatState): Float = state.floatValue
/**
 * A null held by the state is passed through unchanged, so callers must handle it themselves.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readClosingSpeedCeiling(state: MutableState<Int?>): Int? = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readOverlayOnLeft(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readOverlayNarrow(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readOverlayFadeDistant(state: MutableState<Boolean?>): Boolean? = state.value
/**
 * This takes a read-only State, so the body can observe RadarState through it but cannot assign it
 * here.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readRadarState(state: State<RadarState>): RadarState = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readSidePickerOpen(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readAdaptiveAlerts(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readUrgentLowSpeed(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readTurnAwareAlerts(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readBatteryShowLabels(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readClosePassLogging(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readReconnectBannerPersistent(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readNoRadarRideWarning(state: MutableState<Boolean>): Boolean = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readRadarLeftOnAlarm(state: MutableState<Boolean>): Boolean = state.value
/**
 * PrefsSnapshot is likewise read through a read-only State and cannot be replaced through this
 * function.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readPrefsSnapshot(state: State<PrefsSnapshot>): PrefsSnapshot = state.value
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun readRadarBodyState(state: MutableState<Boolean>): Boolean = state.value

// Initial state holders for the settings body, seeded from the stored prefs.
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun alertVolumeState(prefs: Prefs): MutableIntState = mutableIntStateOf(prefs.alertVolume)
/**
 * These holder functions are not composable and do not call remember, so each call builds a new
 * holder seeded from Prefs as it is at that moment. The caller must remember the result, or each
 * recomposition would discard edits and reseed from Prefs. An existing holder does not follow
 * later Prefs changes, and its edits are not written back here.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun alertMaxDistanceState(prefs: Prefs): MutableIntState = mutableIntStateOf(prefs.alertMaxDistanceM)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun urgentPassClearanceState(prefs: Prefs): MutableFloatState = mutableFloatStateOf(prefs.urgentPassClearanceM)
/**
 * The holder is typed Int?, so a null closingSpeedCeilingMs stays null instead of being turned
 * into a number.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun closingSpeedCeilingState(prefs: Prefs): MutableState<Int?> = mutableStateOf(prefs.closingSpeedCeilingMs)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun visualMaxDistanceState(prefs: Prefs): MutableIntState = mutableIntStateOf(prefs.visualMaxDistanceM)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun overlayOpacityState(prefs: Prefs): MutableFloatState = mutableFloatStateOf(prefs.overlayOpacity)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun overlayHeightState(prefs: Prefs): MutableIntState = mutableIntStateOf(prefs.overlayHeightPercent)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun overlayOnLeftState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.overlayOnLeft)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun overlayNarrowState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.overlayNarrow)
/**
 * Boolean? keeps a null overlayFadeDistant apart from false, so this holder can take three values.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun overlayFadeDistantState(prefs: Prefs): MutableState<Boolean?> = mutableStateOf(prefs.overlayFadeDistant)
/**
 * Unlike the other holders it ignores Prefs and always starts false. Each call returns a separate
 * holder, so two flags created from it never share state.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun sidePickerOpenState(): MutableState<Boolean> = mutableStateOf(false)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun adaptiveAlertsState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.adaptiveAlertsEnabled)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun urgentLowSpeedState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.urgentLowSpeedEnabled)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun turnAwareAlertsState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.turnAwareAlertsEnabled)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun batteryLowThresholdState(prefs: Prefs): MutableIntState = mutableIntStateOf(prefs.batteryLowThresholdPct)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun batteryShowLabelsState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.batteryShowLabels)
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun closePassLoggingState(prefs: Prefs): MutableState<Boolean> = mutableStateOf(prefs.closePassLoggingEnabled)

// State writers used by the settings body.
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setOverlayOnLeft(state: MutableState<Boolean>, value: Boolean) {
    // mutableStateOf uses structural equality by default. Writing the value already held therefore
    // does not invalidate readers, while a different value schedules recomposition of every scope
    // that read it. Only the holder changes and Prefs is untouched.
    state.value = value
}
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setOverlayNarrow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setSidePickerOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setAdaptiveAlerts(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setUrgentLowSpeed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setTurnAwareAlerts(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setBatteryShowLabels(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * All writers share this one-line body. The holder passed in alone decides which flag changes, so
 * passing the wrong state silently updates the wrong setting.
 */
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
internal fun setClosePassLogging(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Slider column for lateral clearance, minimum rider speed and minimum closing speed.
@Suppress("UNUSED_ANONYMOUS_PARAMETER", "ktlint:standard:max-line-length", "ktlint:standard:ban-wildcard-imports")
@Composable
internal fun settingsRadarContentColumn(
    locale: java.util.Locale,
    lateralClearance: Float,
    onLateralClearanceChange: (Float) -> Unit,
    onLateralClearanceFinished: () -> Unit,
    minRiderSpeed: Int,
    onMinRiderSpeedChange: (Float) -> Unit,
    onMinRiderSpeedFinished: () -> Unit,
    minClosingSpeed: Int,
    onMinClosingSpeedChange: (Float) -> Unit,
    onMinClosingSpeedFinished: () -> Unit,
) {
    // The rows are stacked in a fixed order: clearance, rider speed, closing speed. This
    // composable keeps no state, so displayed values come only from the parameters and every user
    // change leaves through the change and finished callbacks.
    Column {
        // The label formats lateralClearance to one decimal with the given locale, so 1.5f shows
        // as "1.5" under Locale.US and "1,5" under Locale.GERMANY. The slider range is 0.5f..2.0f,
        // and the raw Float callback is passed through unwrapped.
        SettingsSliderRow(
            stringResource(R.string.settings_radar_lateral_clearance_title),
            stringResource(
                R.string.settings_radar_meters_decimal_value,
                String.format(locale, "%.1f", lateralClearance),
            ),
            stringResource(R.string.settings_radar_lateral_clearance_helper),
            lateralClearance,
            0.5f..2.0f,
            onLateralClearanceChange,
            onLateralClearanceFinished,
            14,
            0.dp,
            14.dp,
        )
        // minRiderSpeed is an Int but the slider works in Float, so it is widened with toFloat for
        // a 5f..30f range. The slider's Float is forwarded as-is to onMinRiderSpeedChange, leaving
        // any rounding back to Int to that callback.
        SettingsSliderRow(
            stringResource(R.string.settings_radar_min_rider_speed_title),
            stringResource(R.string.settings_radar_kmh_value, minRiderSpeed),
            stringResource(R.string.settings_radar_min_rider_speed_helper),
            minRiderSpeed.toFloat(),
            5f..30f,
            { onMinRiderSpeedChange(it) },
            onMinRiderSpeedFinished,
            4,
            0.dp,
            14.dp,
        )
        // The helper text converts m/s to km/h by multiplying by 3.6 and truncating with toInt.
        // For example, 5 gives 18, while 3 gives 10.8, which becomes 10 rather than 11. The range
        // is 3f..15f, and this last row passes 0.dp for both trailing Dp arguments, where the rows
        // above pass 14.dp as the last one.
        SettingsSliderRow(
            stringResource(R.string.settings_radar_min_closing_speed_title),
            stringResource(R.string.settings_radar_ms_value, minClosingSpeed),
            stringResource(
                R.string.settings_radar_min_closing_speed_helper,
                (minClosingSpeed * 3.6).toInt(),
            ),
            minClosingSpeed.toFloat(),
            3f..15f,
            { onMinClosingSpeedChange(it) },
            onMinClosingSpeedFinished,
            11,
            0.dp,
            0.dp,
        )
    }
}
